public final class CreatureAi {

	public static final void updateState(GameState actor) {
		if (!CreatureAi.enabled || actor.active) {
			return;
		}
		switch (actor.fill) {
		case 1:
			switch (actor.scale) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (GameCanvas.flipped) {
					if (GameCanvas2.syncCounter == 0) {
						updateBehavior(actor);
					}
					break;
				} else {
					if (GameCanvas2.currentLevel == 6 || GameCanvas2.currentLevel == 7) {
						if (actor.lastKey == -1)
							pairWithNearby(actor);
					}
					if (actor.lastKey == -1)
						updateBehavior(actor);
				}
				break;
			}
			break;
		case 2:
			updateBehavior(actor);
			break;
		case 3:
			if (actor.lastKey > 0) {
				updateBehavior(actor);
			}
			break;
		}
	}

	public static final boolean steerToRange(GameState actor, int x, int y,
			int maxDist, int minDist) {
		boolean steered = false;
		int distance = actor.x - x >> 16;
		int dy = actor.y - y >> 16;
		int currentDist = distance * distance + dy * dy;
		// integer square root of the squared distance
		int testValue = 1 << 30;
		int retval = 0;
		while (testValue != 0) {
			int testPosValue = retval | testValue;
			retval = retval >> 1;
			if (currentDist >= testPosValue) {
				currentDist -= testPosValue;
				retval = retval | testValue;
			}
			testValue = testValue >> 2;
		}
		currentDist = retval;
		if (currentDist == 0)
			currentDist = 1;
		int unitX = (-distance << 16) / currentDist;
		int unitY = (-dy << 16) / currentDist;
		actor.slots[0] = unitX;
		actor.slots[1] = unitY;
		if (currentDist > maxDist) {
			actor.stats[0] = unitX;
			actor.stats[1] = unitY;
			steered = true;
		} else if (currentDist < minDist) {
			actor.stats[0] = -unitX;
			actor.stats[1] = -unitY;
			steered = true;
		}
		return steered;
	}

	public static final void updateCreatures() {
		StateBuffer[] shapes = GameCanvas.shapes;
		byte specialLinks[] = GameCanvas.switchTable;
		short objLinks[] = GameCanvas.specialIndex;
		FrameState closed = null;
		FrameState open = null;
		FrameState[] objs = GameCanvas.objects;
		int specialLength = GameCanvas.switchTable.length;
		Vec3 pos1 = GameCanvas.effectPool[0];
		Vec3 pos2 = GameCanvas.effectPool[1];

		// each record holds 5 bytes: object, shape, open amount, state, enabled flag
		for (int i = 0; i < specialLength; i += 5) {
			if (specialLinks[i + 4] == 0) {
				continue;
			}
			GameState act = GameCanvas.actors[0];
			if (GameCanvas.flipped && BluetoothLink.serverMode)
				act = GameCanvas.actors[GameCanvas.actorCount - 1];
			pos1.x = act.x;
			pos1.y = act.y;
			pos1.z = act.z;
			StateBuffer shape = shapes[specialLinks[i + 1]];
			byte other = GameCanvas.groups[shape.flags[0]].countA == specialLinks[i + 1] ? (byte) GameCanvas.groups[shape.flags[0]].countB
					: (byte) GameCanvas.groups[shape.flags[0]].countA;
			FrameState morphCtrl = objs[specialLinks[i]];
			pos2.x = morphCtrl.left;
			pos2.y = morphCtrl.right;
			pos2.z = morphCtrl.top - (100 << 16);
			boolean connected = false;
			if (!act.active
					&& CreatureAi.isConnected(pos2, pos1, other, act.bonus)) {
				connected = true;
			} else if (GameCanvas.flipped) {
				if (BluetoothLink.serverMode) {
					act = GameCanvas.actors[0];
				} else {
					act = GameCanvas.actors[GameCanvas.actorCount - 1];
				}
				pos1.x = act.x;
				pos1.y = act.y;
				pos1.z = act.z;
				if (!act.active
						&& CreatureAi.isConnected(pos2, pos1, other, act.bonus)) {
					connected = true;
				}
			}

			switch (specialLinks[i + 3]) {

			case 0:
				if (connected || GameCanvas.focusIndex == specialLinks[i]) {
					specialLinks[i + 3] = 1;
				}
				if (specialLinks[i + 2] > 0) {
					specialLinks[i + 2]--;
				}
				break;
			case 1:
				if (specialLinks[i + 2] < 32) {
					specialLinks[i + 2]++;
				}
				if (specialLinks[i + 2] == 32) {
					specialLinks[i + 3] = 127;
				}
				break;
			default:
				if (connected) {
					specialLinks[i + 3] = 127;
					pos2.x = act.x;
					pos2.y = act.y;
					pos2.z = act.z;
					act.x = morphCtrl.left;
					act.y = morphCtrl.right;
					act.z = morphCtrl.top - (100 << 16);
					short tempb = (short) act.angle;
					short temps = (short) act.score;
					act.score = (short) (359 - morphCtrl.step);
					act.angle = objLinks[i / 5];

					int sx = act.slots[0];
					int sy = act.slots[1];
					if (CreatureAi.turnTowardsPoint(act, pos2.x, pos2.y, 10)
							&& CreatureAi.turnTowardsTarget(act, pos2.x,
									pos2.y, pos2.z, 10)) {
						GameCanvas.drawSprite(morphCtrl, act.angle, act.score,
								other);
						if (CreatureAi.frameToggle == 0) {
							GameCanvas.addEffect(
									morphCtrl.left
											+ -MathUtil.cosTable[act.score]
											* 155, morphCtrl.right
											+ -MathUtil.sinTable[act.score]
											* 155, morphCtrl.top - (20 << 16),
									(byte) 3, other);
						}
					}
					act.slots[0] = sx;
					act.slots[1] = sy;
					morphCtrl.step = (359 - act.score);
					objLinks[i / 5] = act.angle;
					act.angle = tempb;
					act.score = temps;
					act.x = pos2.x;
					act.y = pos2.y;
					act.z = pos2.z;

				}
				specialLinks[i + 3]--;
				if (specialLinks[i + 3] == 1) {
					specialLinks[i + 3] = 0;
				}
				break;
			}

			int mid = (shape.width + shape.limit) >> 1;
			for (int j = shape.flag; j < shape.mode; j++) {
				if (objs[j].code == 32) {
					closed = objs[j];
				}
				if (objs[j].code == 33) {
					open = objs[j];
				}
			}
			if (specialLinks[i + 2] < 17) {
				closed.right = mid
						+ (((specialLinks[i + 2] * 150 >> 4)) << 16);
				open.right = mid
						- (((specialLinks[i + 2] * 150 >> 4)) << 16);
			} else {
				morphCtrl.top = shape.index + (44 << 16)
						- ((((specialLinks[i + 2] - 16) * 100 >> 4)) << 16);

				if (morphCtrl.top < shape.index) {
					morphCtrl.tag = other;
					continue;
				}
				morphCtrl.tag = (short) specialLinks[i + 1];
			}

		}
		frameToggle++;
		if (frameToggle > 1) {
			frameToggle = 0;
		}
	}

	static final int assignTarget(GameState state) {
		int bestDist = 0;
		GameState[] elements = GameCanvas.actors;
		if (state.scale > 2) {
			for (int i = 0; i < elements.length; i++) {
				if (!elements[i].active && elements[i].scale < 3
						&& CreatureAi.canReachUnit(state, elements[i])) {
					state.level = (byte) i;
					return bestDist;
				}
			}
		} else {
			for (int i = 1; i < elements.length; i++) {
				if (!elements[i].active && elements[i].scale > 2
						&& CreatureAi.canReachUnit(state, elements[i])) {
					state.level = (byte) i;
					break;
				}
			}
		}
		return bestDist;
	}

	public static final void pairWithNearby(GameState elem) {
		GameState[] states = GameCanvas.actors;
		for (int i = 1; i < GameCanvas.actorCount; i++) {
			if (states[i].fill == 3 && states[i].lastKey == -1
					&& Math.abs(states[i].x - elem.x >> 16)
							+ Math.abs(states[i].y - elem.y >> 16)
							+ Math.abs(states[i].z - elem.z >> 16) < 400) {
				elem.lastKey = (byte) i;
				states[i].lastKey = elem.direction;
				elem.enabled = false;
				return;
			}
		}
	}

	static final boolean canReachTarget(GameState state, Vec3 dest,
			int destNode) {
		if (state.bonus == destNode)
			return true;
		int idx = -1;
		Vec3 startPos = GameCanvas.effectPool[0];
		Vec3 destVec = GameCanvas.effectPool[1];
		startPos.x = state.x;
		startPos.y = state.y;
		startPos.z = state.z;
		destVec.x = dest.x;
		destVec.y = dest.y;
		destVec.z = dest.z;
		short prevNode = state.bonus;
		while (true) {
			idx = MathUtil.nextNode(prevNode, startPos, destVec, idx);
			if (idx == -1)
				return false;

			if (GameCanvas.groups[idx].countA == prevNode)
				prevNode = GameCanvas.groups[idx].countB;
			else
				prevNode = GameCanvas.groups[idx].countA;

			if (destNode == prevNode)
				return true;

			if (GameCanvas.hitFlags[prevNode] == 1)
				return false;
		}

	}

	static final boolean canReachUnit(GameState from, GameState to) {
		if (from.bonus == to.bonus)
			return true;
		int idx = -1;
		Vec3 startPos = GameCanvas.effectPool[0];
		Vec3 destVec = GameCanvas.effectPool[1];
		startPos.x = from.x;
		startPos.y = from.y;
		startPos.z = from.z;
		if (to.direction == 0) {
			destVec.x = GameCanvas.actorPos[0];
			destVec.y = GameCanvas.actorPos[1];
			destVec.z = GameCanvas.actorPos[2];
		} else {
			destVec.x = to.x;
			destVec.y = to.y;
			destVec.z = to.z;
		}
		short prevNode = from.bonus;
		while (true) {
			idx = MathUtil.nextNode(prevNode, startPos, destVec, idx);
			if (idx == -1)
				return false;

			if (GameCanvas.groups[idx].countA == prevNode)
				prevNode = GameCanvas.groups[idx].countB;
			else
				prevNode = GameCanvas.groups[idx].countA;

			if (to.bonus == prevNode)
				return true;

			if (GameCanvas.hitFlags[prevNode] == 1)
				return false;
		}

	}

	static final void updateBehavior(GameState state) {
		GameState ref = null;
		boolean canReach = false;
		if (state.level < 0)
			assignTarget(state);
		else if (GameCanvas.actors[state.level].active) {
			state.level = -1;
			assignTarget(state);
		}
		if (state.level >= 0) {
			ref = GameCanvas.actors[state.level];
			canReach = canReachUnit(state, ref);
			if (state.mode < 2)
				canReach &= !isFacing(state, ref);
		}
		if (state.mode != 0)
			state.weaponFlag = true;
		else
			state.weaponFlag = false;
		switch (state.mode) {
		case 0:
		case 1:
			if (canReach) {
				state.mode = 2;
				state.speed = 35;
				break;
			}
			if (state.posY == 0 && state.velX == 0)
				chooseWaypoint(state);
			if (steerToRange(state, state.posY, state.velX, 320, 200)) {
				turnTowardsPoint(state, state.posY, state.velX, 10);
				state.stats[0] = state.slots[0];
				state.stats[1] = state.slots[1];
			}
			break;
		case 2:
			if (canReach) {
				state.posY = ref.x;
				state.velX = ref.y;
				state.velY = ref.z;
				if (turnTowardsPoint(state, ref.x, ref.y, 10)
						&& turnTowardsTarget(state, ref.x, ref.y,
								ref.z, 10)) {
					if (state.weapon == 0) {
						GameCanvas.drawEntity(state);
						state.weapon = GameCanvas.delayTable[state.step];
						state.phase++;
					}
				}
				break;
			} else {
				if (turnTowardsPoint(state, state.posY, state.velX, 10)
						&& turnTowardsTarget(state, state.posY, state.velX,
								state.velY, 10)) {
					if (state.weapon == 0) {
						GameCanvas.drawEntity(state);
						state.weapon = GameCanvas.delayTable[state.step];
						state.weapon = 10;
					}
				}
			}
			break;
		case 3:
			if (!canReach) {
				if (steerToRange(state, state.posY, state.velX, 200, 30)) {
					turnTowardsPoint(state, state.posY, state.velX, 10);
					state.stats[0] = state.slots[0];
					state.stats[1] = state.slots[1];
				}
				break;
			}
			if (steerToRange(state, state.posY, state.velX, 200, 30)) {
				if (turnTowardsPoint(state, ref.x, ref.y, 10)
						&& turnTowardsTarget(state, ref.x, ref.y,
								ref.z, 10)) {
					if (state.weapon == 0) {
						GameCanvas.drawEntity(state);
						state.weapon = GameCanvas.delayTable[state.step];
						state.phase++;
					}

				}
				state.stats[0] = state.slots[0];
				state.stats[1] = state.slots[1];
			}

			break;
		case 4:
			if (canReach) {
				if (steerToRange(state, state.posY, state.velX, 200, 30)) {
					turnTowardsPoint(state, state.posY, state.velX, 10);
					state.stats[0] = state.slots[1];
					state.stats[1] = -state.slots[0];
				}
			}
			break;
		case 5:
			if (canReach) {
				if (steerToRange(state, state.posY, state.velX, 200, 30)) {
					turnTowardsPoint(state, state.posY, state.velX, 10);
					state.stats[0] = -state.slots[1];
					state.stats[1] = state.slots[0];
				}
			}
			break;
		case 6:
			if (ref == null)
				break;
			if (steerToRange(state, ref.x, ref.y, 200, 30)) {
				if (canReach) {
					if (turnTowardsPoint(state, ref.x, ref.y, 10)
							&& turnTowardsTarget(state, ref.x,
									ref.y, ref.z, 10)) {
						if (state.weapon == 0) {
							GameCanvas.drawEntity(state);
							state.weapon = GameCanvas.delayTable[state.step];
							state.phase++;
						}
					}
				}
				state.stats[0] = -state.slots[0];
				state.stats[1] = -state.slots[1];
			}
			break;
		case 7:
			turnTowardsPoint(state, state.posY, state.velX, 10);
			state.stats[0] = state.slots[0];
			state.stats[1] = state.slots[1];
			break;
		}
		if (state.speed == 0) {
			switch (state.mode) {
			case 0:
				state.speed = 50;
				if (!steerToRange(state, state.posY, state.velX, 320, 200))
					chooseWaypoint(state);
				break;
			case 1:
				state.speed = 30;
				if (!steerToRange(state, state.posY, state.velX, 320, 200))
					chooseWaypoint(state);
				break;
			case 2:
				if (state.health < 40) {
					if (Math.abs(MathUtil.random.nextInt() & 1) == 1) {
						int alt = state.bonus;
						if (ref != null)
							alt = CreatureAi.findAlternateNode(
									state.bonus, state, ref);
						if (alt != state.bonus) {
							state.posX = state.bonus;
							state.posY = (GameCanvas.shapes[alt].stride + GameCanvas.shapes[alt].offset) >> 1;
							state.velX = (GameCanvas.shapes[alt].width + GameCanvas.shapes[alt].limit) >> 1;
							state.velY = (GameCanvas.shapes[alt].height + GameCanvas.shapes[alt].index) >> 1;
							state.mode = 7;
							state.speed = 30;
						}
					} else {
						state.mode = 6;
						state.speed = 20;
					}
				} else {
					if (canReach) {
						state.speed = 30;
						if (state.phase > 4) {
							if (Math.abs(ref.x - state.x)
									+ Math.abs(ref.y - state.y) > 98304000)
								state.speed = 50;
							state.mode = 3;
						} else if (state.phase > 2) {
							state.speed = 8;
							state.mode = (byte) (4 + Math.abs(MathUtil.random
									.nextInt() & 1));
						}
					} else {
						state.speed = 35;
						if (Math.abs(MathUtil.random.nextInt() & 1) == 1)
							state.mode = 3;
						if (state.phase > 12)
							state.mode = 3;
					}
				}
				state.phase = 0;
				break;
			case 3:
				state.mode = 0;
				if (canReach) {
					state.mode = 2;
					break;
				}
				if (!steerToRange(state, state.posY, state.velX, 200, 30))
					state.mode = 1;
				break;
			case 4:
				state.mode = 0;
				if (canReach)
					state.mode = 2;
				break;
			case 5:
				state.mode = 0;
				if (canReach)
					state.mode = 2;
				break;
			case 6:
				state.mode = 2;
				state.speed = 10;
				break;
			case 7:
				state.posY = (GameCanvas.shapes[state.posX].stride + GameCanvas.shapes[state.posX].offset) >> 1;
				state.velX = (GameCanvas.shapes[state.posX].width + GameCanvas.shapes[state.posX].limit) >> 1;
				state.velY = (GameCanvas.shapes[state.posX].height + GameCanvas.shapes[state.posX].index) >> 1;
				state.mode = 3;
				state.speed = 30;
				break;
			}
		}
		state.slots[0] = -MathUtil.cosTable[state.score];
		state.slots[1] = -MathUtil.sinTable[state.score];
		if (state.speed > 0)
			state.speed--;
		if (state.weapon > 0)
			state.weapon--;
	}

	static final void chooseWaypoint(GameState state) {
		int mS = 0;
		short currentNode = state.bonus;
		byte[] links = GameCanvas.shapes[currentNode].flags;
		int linkCount = GameCanvas.shapes[currentNode].phase;
		PolygonClipper[] pclip = GameCanvas.groups;
		mS = Math.abs(MathUtil.random.nextInt() % linkCount);

		if (pclip[links[mS]].countA == currentNode) {
			if (pclip[links[mS]].countB != state.posX) {
				StateBuffer polygon2 = GameCanvas.shapes[pclip[links[mS]].countB];
				state.posX = state.bonus;
				state.posY = (polygon2.stride + polygon2.offset) >> 1;
				state.velX = (polygon2.width + polygon2.limit) >> 1;
				state.velY = (polygon2.height + polygon2.index) >> 1;
				return;
			}
		} else if (pclip[links[mS]].countA != state.posX) {
			StateBuffer polygon2 = GameCanvas.shapes[pclip[links[mS]].countA];
			state.posX = state.bonus;
			state.posY = (polygon2.stride + polygon2.offset) >> 1;
			state.velX = (polygon2.width + polygon2.limit) >> 1;
			state.velY = (polygon2.height + polygon2.index) >> 1;
			return;
		}
		short searchedHere = 0;
		for (int i = 0; i < linkCount; i++) {
			if (pclip[links[i]].countA != state.bonus) {
				searchedHere = pclip[links[i]].countA;
				if (pclip[links[i]].countA != state.posX) {
					StateBuffer polygon2 = GameCanvas.shapes[pclip[links[i]].countA];
					state.posX = state.bonus;
					state.posY = (polygon2.stride + polygon2.offset) >> 1;
					state.velX = (polygon2.width + polygon2.limit) >> 1;
					return;
				}
			} else {
				searchedHere = pclip[links[i]].countB;
				if (pclip[links[i]].countB != state.posX) {
					StateBuffer polygon2 = GameCanvas.shapes[pclip[links[i]].countB];
					state.posX = state.bonus;
					state.posY = (polygon2.stride + polygon2.offset) >> 1;
					state.velX = (polygon2.width + polygon2.limit) >> 1;
					return;
				}
			}
		}
		StateBuffer searchFarther = GameCanvas.shapes[searchedHere];
		state.posX = state.bonus;
		state.posY = (searchFarther.stride + searchFarther.offset) >> 1;
		state.velX = (searchFarther.width + searchFarther.limit) >> 1;
	}

	public static final boolean isFacing(GameState ref, GameState act) {
		int u = 0;
		int v = 0;
		if (ref.direction == 0) {
			u = GameCanvas.actorPos[0] - act.x >> 16;
			v = GameCanvas.actorPos[1] - act.y >> 16;
		} else {
			u = ref.x - act.x >> 16;
			v = ref.y - act.y >> 16;
		}
		if (u * (long) ref.slots[0] + v * (long) ref.slots[1] > 0) {
			return true;
		}
		return false;
	}

	static final boolean turnTowardsTarget(GameState state, int x, int y,
			int z, int max_turn) {
		int deltaH = state.z - z >> 16;
		int deltaX = state.x - x >> 16;
		int deltaY = state.y - y >> 16;
		int dxy = (deltaX * MathUtil.cosTable[state.score]
				+ deltaY * MathUtil.sinTable[state.score]) >> 16;
		int camcamH = MathUtil.cosTable[state.angle];
		int camsinH = MathUtil.sinTable[state.angle];
		boolean rotated = false;
		if ((long) -camcamH * deltaH - (long) dxy * camsinH >> 16 > 0) {
			state.angle += max_turn;
			if (state.angle > 359)
				state.angle -= 360;
			camcamH = MathUtil.cosTable[state.angle];
			camsinH = MathUtil.sinTable[state.angle];
			while ((long) -camcamH * deltaH - (long) dxy * camsinH >> 16 <= 0) {
				rotated = true;
				state.angle -= 1;
				if (state.angle < 0)
					state.angle += 360;
				camcamH = MathUtil.cosTable[state.angle];
				camsinH = MathUtil.sinTable[state.angle];
			}
		} else {
			state.angle -= max_turn;
			if (state.angle < 0)
				state.angle += 360;
			camcamH = MathUtil.cosTable[state.angle];
			camsinH = MathUtil.sinTable[state.angle];
			while ((long) -camcamH * deltaH - (long) dxy * camsinH >> 16 > 0) {
				rotated = true;
				state.angle += 1;
				if (state.angle > 359)
					state.angle -= 360;
				camcamH = MathUtil.cosTable[state.angle];
				camsinH = MathUtil.sinTable[state.angle];
			}
		}
		return rotated;
	}

	static final boolean turnTowardsPoint(GameState state, int x, int y,
			int max_turn) {
		int deltaX = state.x - x >> 16;
		int deltaY = state.y - y >> 16;
		boolean rotated = false;
		state.slots[0] = -MathUtil.cosTable[state.score];
		state.slots[1] = -MathUtil.sinTable[state.score];
		if ((deltaY * (long) state.slots[0] - deltaX * (long) state.slots[1]) >> 16 < 0) {
			state.score -= max_turn;
			if (state.score < 0)
				state.score += 360;
			state.slots[0] = -MathUtil.cosTable[state.score];
			state.slots[1] = -MathUtil.sinTable[state.score];
			while ((deltaY * (long) state.slots[0] - deltaX * (long) state.slots[1]) >> 16 >= 0) {
				rotated = true;
				state.score += 1;
				if (state.score > 359)
					state.score -= 360;
				state.slots[0] = -MathUtil.cosTable[state.score];
				state.slots[1] = -MathUtil.sinTable[state.score];
			}
		} else {
			state.score += max_turn;
			if (state.score > 359)
				state.score -= 360;
			state.slots[0] = -MathUtil.cosTable[state.score];
			state.slots[1] = -MathUtil.sinTable[state.score];
			while ((deltaY * (long) state.slots[0] - deltaX * (long) state.slots[1]) >> 16 < 0) {
				rotated = true;
				state.score -= 1;
				if (state.score < 0)
					state.score += 360;
				state.slots[0] = -MathUtil.cosTable[state.score];
				state.slots[1] = -MathUtil.sinTable[state.score];
			}
		}
		return rotated;
	}

	static final int findAlternateNode(int curnode, GameState self, GameState ref) {
		int result = curnode;
		byte[] links = GameCanvas.shapes[curnode].flags;
		int linkCount = GameCanvas.shapes[curnode].phase;
		PolygonClipper[] pclip = GameCanvas.groups;
		int selfx = self.x;
		int selfy = self.y;
		int selfh = self.z;
		for (int i = 0; i < linkCount; i++) {
			if (pclip[links[i]].countA != curnode) {
				StateBuffer pA = GameCanvas.shapes[pclip[links[i]].countA];
				self.x = (pA.stride + pA.offset) >> 1;
				self.y = (pA.width + pA.limit) >> 1;
				self.z = (pA.height + pA.index) >> 1;
				if (canReachUnit(self, ref)) {
					continue;
				} else {
					result = pclip[links[i]].countA;
					break;
				}
			} else {
				StateBuffer pA = GameCanvas.shapes[pclip[links[i]].countB];
				self.x = (pA.stride + pA.offset) >> 1;
				self.y = (pA.width + pA.limit) >> 1;
				self.z = (pA.height + pA.index) >> 1;
				if (canReachUnit(self, ref))
					continue;
				result = pclip[links[i]].countB;
				break;
			}
		}
		self.x = selfx;
		self.y = selfy;
		self.z = selfh;
		return result;
	}

	static boolean enabled = true;
	
	static byte phaseMarker = 0;
	static byte frameToggle = 0;

	static final boolean isConnected(Vec3 src, Vec3 dest,
			int startNode, int endNode) {
		if (startNode == endNode)
			return true;
		int idx = -1;
		int currentNode = startNode;
		while (true) {
			idx = MathUtil.nextNode(currentNode, src, dest, idx);
			if (idx == -1)
				return false;

			if (GameCanvas.groups[idx].countA == currentNode)
				currentNode = GameCanvas.groups[idx].countB;
			else
				currentNode = GameCanvas.groups[idx].countA;

			if (endNode == currentNode)
				return true;

			if (GameCanvas.hitFlags[currentNode] == 1)
				return false;
		}

	}

}
