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
							boardNearbyVehicle(actor);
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
		int dx = actor.x - x >> 16;
		int dy = actor.y - y >> 16;
		int currentDist = dx * dx + dy * dy;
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
		int unitX = (-dx << 16) / currentDist;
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

	public static final void updateTurrets() {
		StateBuffer[] shapes = GameCanvas.shapes;
		byte turrets[] = GameCanvas.switchTable;
		short turretPitches[] = GameCanvas.specialIndex;
		FrameState hatchN = null;
		FrameState hatchS = null;
		FrameState[] objs = GameCanvas.objects;
		int specialLength = GameCanvas.switchTable.length;
		Vec3 playerPos = GameCanvas.effectPool[0];
		Vec3 pos2 = GameCanvas.effectPool[1];

		// each record holds 5 bytes: object, shape, open amount, state, enabled flag
		for (int i = 0; i < specialLength; i += 5) {
			if (turrets[i + 4] == 0) {
				continue;
			}
			GameState act = GameCanvas.actors[0];
			if (GameCanvas.flipped && BluetoothLink.serverMode)
				act = GameCanvas.actors[GameCanvas.actorCount - 1];
			playerPos.x = act.x;
			playerPos.y = act.y;
			playerPos.z = act.z;
			StateBuffer shape = shapes[turrets[i + 1]];
			byte roomBelow = GameCanvas.groups[shape.flags[0]].countA == turrets[i + 1] ? (byte) GameCanvas.groups[shape.flags[0]].countB
					: (byte) GameCanvas.groups[shape.flags[0]].countA;
			FrameState turret = objs[turrets[i]];
			pos2.x = turret.left;
			pos2.y = turret.right;
			pos2.z = turret.top - (100 << 16);
			boolean connected = false;
			if (!act.active
					&& CreatureAi.isLineOpen(pos2, playerPos, roomBelow, act.bonus)) {
				connected = true;
			} else if (GameCanvas.flipped) {
				if (BluetoothLink.serverMode) {
					act = GameCanvas.actors[0];
				} else {
					act = GameCanvas.actors[GameCanvas.actorCount - 1];
				}
				playerPos.x = act.x;
				playerPos.y = act.y;
				playerPos.z = act.z;
				if (!act.active
						&& CreatureAi.isLineOpen(pos2, playerPos, roomBelow, act.bonus)) {
					connected = true;
				}
			}

			switch (turrets[i + 3]) {

			case 0:
				if (connected || GameCanvas.focusIndex == turrets[i]) {
					turrets[i + 3] = 1;
				}
				if (turrets[i + 2] > 0) {
					turrets[i + 2]--;
				}
				break;
			case 1:
				if (turrets[i + 2] < 32) {
					turrets[i + 2]++;
				}
				if (turrets[i + 2] == 32) {
					turrets[i + 3] = 127;
				}
				break;
			default:
				if (connected) {
					turrets[i + 3] = 127;
					pos2.x = act.x;
					pos2.y = act.y;
					pos2.z = act.z;
					act.x = turret.left;
					act.y = turret.right;
					act.z = turret.top - (100 << 16);
					short savedPitch = act.angle;
					short savedYaw = act.score;
					act.score = (short) (359 - turret.step);
					act.angle = turretPitches[i / 5];

					int sx = act.slots[0];
					int sy = act.slots[1];
					if (CreatureAi.turnYawTowards(act, pos2.x, pos2.y, 10)
							&& CreatureAi.turnPitchTowards(act, pos2.x,
									pos2.y, pos2.z, 10)) {
						GameCanvas.drawSprite(turret, act.angle, act.score,
								roomBelow);
						if (CreatureAi.frameToggle == 0) {
							GameCanvas.addEffect(
									turret.left
											+ -MathUtil.cosTable[act.score]
											* 155, turret.right
											+ -MathUtil.sinTable[act.score]
											* 155, turret.top - (20 << 16),
									(byte) 3, roomBelow);
						}
					}
					act.slots[0] = sx;
					act.slots[1] = sy;
					turret.step = (359 - act.score);
					turretPitches[i / 5] = act.angle;
					act.angle = savedPitch;
					act.score = savedYaw;
					act.x = pos2.x;
					act.y = pos2.y;
					act.z = pos2.z;

				}
				turrets[i + 3]--;
				if (turrets[i + 3] == 1) {
					turrets[i + 3] = 0;
				}
				break;
			}

			int mid = (shape.width + shape.limit) >> 1;
			for (int j = shape.flag; j < shape.mode; j++) {
				if (objs[j].code == 32) {
					hatchN = objs[j];
				}
				if (objs[j].code == 33) {
					hatchS = objs[j];
				}
			}
			if (turrets[i + 2] < 17) {
				hatchN.right = mid
						+ (((turrets[i + 2] * 150 >> 4)) << 16);
				hatchS.right = mid
						- (((turrets[i + 2] * 150 >> 4)) << 16);
			} else {
				turret.top = shape.index + (44 << 16)
						- ((((turrets[i + 2] - 16) * 100 >> 4)) << 16);

				if (turret.top < shape.index) {
					turret.tag = roomBelow;
					continue;
				}
				turret.tag = turrets[i + 1];
			}

		}
		frameToggle++;
		if (frameToggle > 1) {
			frameToggle = 0;
		}
	}

	static final int assignTarget(GameState state) {
		GameState[] elements = GameCanvas.actors;
		if (state.scale > 2) {
			for (int i = 0; i < elements.length; i++) {
				if (!elements[i].active && elements[i].scale < 3
						&& CreatureAi.canSeeActor(state, elements[i])) {
					state.level = (byte) i;
					return 0;
				}
			}
		} else {
			for (int i = 1; i < elements.length; i++) {
				if (!elements[i].active && elements[i].scale > 2
						&& CreatureAi.canSeeActor(state, elements[i])) {
					state.level = (byte) i;
					break;
				}
			}
		}
		return 0;
	}

	public static final void boardNearbyVehicle(GameState soldier) {
		GameState[] actors = GameCanvas.actors;
		for (int i = 1; i < GameCanvas.actorCount; i++) {
			if (actors[i].fill == 3 && actors[i].lastKey == -1
					&& Math.abs(actors[i].x - soldier.x >> 16)
							+ Math.abs(actors[i].y - soldier.y >> 16)
							+ Math.abs(actors[i].z - soldier.z >> 16) < 400) {
				soldier.lastKey = (byte) i;
				actors[i].lastKey = soldier.direction;
				soldier.enabled = false;
				return;
			}
		}
	}

	static final boolean canSeePoint(GameState state, Vec3 dest,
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

	static final boolean canSeeActor(GameState from, GameState to) {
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
		GameState target = null;
		boolean seesTarget = false;
		if (state.level < 0)
			assignTarget(state);
		else if (GameCanvas.actors[state.level].active) {
			state.level = -1;
			assignTarget(state);
		}
		if (state.level >= 0) {
			target = GameCanvas.actors[state.level];
			seesTarget = canSeeActor(state, target);
			if (state.mode < 2)
				seesTarget &= !facesAway(state, target);
		}
		if (state.mode != 0)
			state.weaponFlag = true;
		else
			state.weaponFlag = false;
		switch (state.mode) {
		case 0:
		case 1:
			if (seesTarget) {
				state.mode = 2;
				state.speed = 35;
				break;
			}
			if (state.posY == 0 && state.velX == 0)
				chooseWaypoint(state);
			if (steerToRange(state, state.posY, state.velX, 320, 200)) {
				turnYawTowards(state, state.posY, state.velX, 10);
				state.stats[0] = state.slots[0];
				state.stats[1] = state.slots[1];
			}
			break;
		case 2:
			if (seesTarget) {
				state.posY = target.x;
				state.velX = target.y;
				state.velY = target.z;
				if (turnYawTowards(state, target.x, target.y, 10)
						&& turnPitchTowards(state, target.x, target.y,
								target.z, 10)) {
					if (state.weapon == 0) {
						GameCanvas.drawEntity(state);
						state.weapon = GameCanvas.delayTable[state.step];
						state.phase++;
					}
				}
				break;
			} else {
				if (turnYawTowards(state, state.posY, state.velX, 10)
						&& turnPitchTowards(state, state.posY, state.velX,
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
			if (!seesTarget) {
				if (steerToRange(state, state.posY, state.velX, 200, 30)) {
					turnYawTowards(state, state.posY, state.velX, 10);
					state.stats[0] = state.slots[0];
					state.stats[1] = state.slots[1];
				}
				break;
			}
			if (steerToRange(state, state.posY, state.velX, 200, 30)) {
				if (turnYawTowards(state, target.x, target.y, 10)
						&& turnPitchTowards(state, target.x, target.y,
								target.z, 10)) {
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
			if (seesTarget) {
				if (steerToRange(state, state.posY, state.velX, 200, 30)) {
					turnYawTowards(state, state.posY, state.velX, 10);
					state.stats[0] = state.slots[1];
					state.stats[1] = -state.slots[0];
				}
			}
			break;
		case 5:
			if (seesTarget) {
				if (steerToRange(state, state.posY, state.velX, 200, 30)) {
					turnYawTowards(state, state.posY, state.velX, 10);
					state.stats[0] = -state.slots[1];
					state.stats[1] = state.slots[0];
				}
			}
			break;
		case 6:
			if (target == null)
				break;
			if (steerToRange(state, target.x, target.y, 200, 30)) {
				if (seesTarget) {
					if (turnYawTowards(state, target.x, target.y, 10)
							&& turnPitchTowards(state, target.x,
									target.y, target.z, 10)) {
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
			turnYawTowards(state, state.posY, state.velX, 10);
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
					if ((MathUtil.random.nextInt() & 1) == 1) {
						int alt = state.bonus;
						if (target != null)
							alt = CreatureAi.findHidingRoom(
									state.bonus, state, target);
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
					if (seesTarget) {
						state.speed = 30;
						if (state.phase > 4) {
							if (Math.abs(target.x - state.x)
									+ Math.abs(target.y - state.y) > 98304000)
								state.speed = 50;
							state.mode = 3;
						} else if (state.phase > 2) {
							state.speed = 8;
							state.mode = (byte) (4 + (MathUtil.random
									.nextInt() & 1));
						}
					} else {
						state.speed = 35;
						if ((MathUtil.random.nextInt() & 1) == 1)
							state.mode = 3;
						if (state.phase > 12)
							state.mode = 3;
					}
				}
				state.phase = 0;
				break;
			case 3:
				state.mode = 0;
				if (seesTarget) {
					state.mode = 2;
					break;
				}
				if (!steerToRange(state, state.posY, state.velX, 200, 30))
					state.mode = 1;
				break;
			case 4:
				state.mode = 0;
				if (seesTarget)
					state.mode = 2;
				break;
			case 5:
				state.mode = 0;
				if (seesTarget)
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
		int choice = 0;
		short currentNode = state.bonus;
		byte[] links = GameCanvas.shapes[currentNode].flags;
		int linkCount = GameCanvas.shapes[currentNode].phase;
		PolygonClipper[] portals = GameCanvas.groups;
		choice = Math.abs(MathUtil.random.nextInt() % linkCount);

		if (portals[links[choice]].countA == currentNode) {
			if (portals[links[choice]].countB != state.posX) {
				StateBuffer nextRoom = GameCanvas.shapes[portals[links[choice]].countB];
				state.posX = state.bonus;
				state.posY = (nextRoom.stride + nextRoom.offset) >> 1;
				state.velX = (nextRoom.width + nextRoom.limit) >> 1;
				state.velY = (nextRoom.height + nextRoom.index) >> 1;
				return;
			}
		} else if (portals[links[choice]].countA != state.posX) {
			StateBuffer nextRoom = GameCanvas.shapes[portals[links[choice]].countA];
			state.posX = state.bonus;
			state.posY = (nextRoom.stride + nextRoom.offset) >> 1;
			state.velX = (nextRoom.width + nextRoom.limit) >> 1;
			state.velY = (nextRoom.height + nextRoom.index) >> 1;
			return;
		}
		short lastNeighbour = 0;
		for (int i = 0; i < linkCount; i++) {
			if (portals[links[i]].countA != state.bonus) {
				lastNeighbour = portals[links[i]].countA;
				if (portals[links[i]].countA != state.posX) {
					StateBuffer nextRoom = GameCanvas.shapes[portals[links[i]].countA];
					state.posX = state.bonus;
					state.posY = (nextRoom.stride + nextRoom.offset) >> 1;
					state.velX = (nextRoom.width + nextRoom.limit) >> 1;
					return;
				}
			} else {
				lastNeighbour = portals[links[i]].countB;
				if (portals[links[i]].countB != state.posX) {
					StateBuffer nextRoom = GameCanvas.shapes[portals[links[i]].countB];
					state.posX = state.bonus;
					state.posY = (nextRoom.stride + nextRoom.offset) >> 1;
					state.velX = (nextRoom.width + nextRoom.limit) >> 1;
					return;
				}
			}
		}
		StateBuffer fallbackRoom = GameCanvas.shapes[lastNeighbour];
		state.posX = state.bonus;
		state.posY = (fallbackRoom.stride + fallbackRoom.offset) >> 1;
		state.velX = (fallbackRoom.width + fallbackRoom.limit) >> 1;
	}

	public static final boolean facesAway(GameState viewer, GameState other) {
		int u = 0;
		int v = 0;
		if (viewer.direction == 0) {
			u = GameCanvas.actorPos[0] - other.x >> 16;
			v = GameCanvas.actorPos[1] - other.y >> 16;
		} else {
			u = viewer.x - other.x >> 16;
			v = viewer.y - other.y >> 16;
		}
		if (u * (long) viewer.slots[0] + v * (long) viewer.slots[1] > 0) {
			return true;
		}
		return false;
	}

	static final boolean turnPitchTowards(GameState state, int x, int y,
			int z, int maxTurn) {
		int deltaZ = state.z - z >> 16;
		int deltaX = state.x - x >> 16;
		int deltaY = state.y - y >> 16;
		int dxy = (deltaX * MathUtil.cosTable[state.score]
				+ deltaY * MathUtil.sinTable[state.score]) >> 16;
		int cosPitch = MathUtil.cosTable[state.angle];
		int sinPitch = MathUtil.sinTable[state.angle];
		boolean aligned = false;
		if ((long) -cosPitch * deltaZ - (long) dxy * sinPitch >> 16 > 0) {
			state.angle += maxTurn;
			if (state.angle > 359)
				state.angle -= 360;
			cosPitch = MathUtil.cosTable[state.angle];
			sinPitch = MathUtil.sinTable[state.angle];
			while ((long) -cosPitch * deltaZ - (long) dxy * sinPitch >> 16 <= 0) {
				aligned = true;
				state.angle -= 1;
				if (state.angle < 0)
					state.angle += 360;
				cosPitch = MathUtil.cosTable[state.angle];
				sinPitch = MathUtil.sinTable[state.angle];
			}
		} else {
			state.angle -= maxTurn;
			if (state.angle < 0)
				state.angle += 360;
			cosPitch = MathUtil.cosTable[state.angle];
			sinPitch = MathUtil.sinTable[state.angle];
			while ((long) -cosPitch * deltaZ - (long) dxy * sinPitch >> 16 > 0) {
				aligned = true;
				state.angle += 1;
				if (state.angle > 359)
					state.angle -= 360;
				cosPitch = MathUtil.cosTable[state.angle];
				sinPitch = MathUtil.sinTable[state.angle];
			}
		}
		return aligned;
	}

	static final boolean turnYawTowards(GameState state, int x, int y,
			int maxTurn) {
		int deltaX = state.x - x >> 16;
		int deltaY = state.y - y >> 16;
		boolean aligned = false;
		state.slots[0] = -MathUtil.cosTable[state.score];
		state.slots[1] = -MathUtil.sinTable[state.score];
		if ((deltaY * (long) state.slots[0] - deltaX * (long) state.slots[1]) >> 16 < 0) {
			state.score -= maxTurn;
			if (state.score < 0)
				state.score += 360;
			state.slots[0] = -MathUtil.cosTable[state.score];
			state.slots[1] = -MathUtil.sinTable[state.score];
			while ((deltaY * (long) state.slots[0] - deltaX * (long) state.slots[1]) >> 16 >= 0) {
				aligned = true;
				state.score += 1;
				if (state.score > 359)
					state.score -= 360;
				state.slots[0] = -MathUtil.cosTable[state.score];
				state.slots[1] = -MathUtil.sinTable[state.score];
			}
		} else {
			state.score += maxTurn;
			if (state.score > 359)
				state.score -= 360;
			state.slots[0] = -MathUtil.cosTable[state.score];
			state.slots[1] = -MathUtil.sinTable[state.score];
			while ((deltaY * (long) state.slots[0] - deltaX * (long) state.slots[1]) >> 16 < 0) {
				aligned = true;
				state.score -= 1;
				if (state.score < 0)
					state.score += 360;
				state.slots[0] = -MathUtil.cosTable[state.score];
				state.slots[1] = -MathUtil.sinTable[state.score];
			}
		}
		return aligned;
	}

	static final int findHidingRoom(int room, GameState self, GameState threat) {
		int result = room;
		byte[] links = GameCanvas.shapes[room].flags;
		int linkCount = GameCanvas.shapes[room].phase;
		PolygonClipper[] portals = GameCanvas.groups;
		int selfx = self.x;
		int selfy = self.y;
		int selfZ = self.z;
		for (int i = 0; i < linkCount; i++) {
			if (portals[links[i]].countA != room) {
				StateBuffer neighbour = GameCanvas.shapes[portals[links[i]].countA];
				self.x = (neighbour.stride + neighbour.offset) >> 1;
				self.y = (neighbour.width + neighbour.limit) >> 1;
				self.z = (neighbour.height + neighbour.index) >> 1;
				if (canSeeActor(self, threat)) {
					continue;
				} else {
					result = portals[links[i]].countA;
					break;
				}
			} else {
				StateBuffer neighbour = GameCanvas.shapes[portals[links[i]].countB];
				self.x = (neighbour.stride + neighbour.offset) >> 1;
				self.y = (neighbour.width + neighbour.limit) >> 1;
				self.z = (neighbour.height + neighbour.index) >> 1;
				if (canSeeActor(self, threat))
					continue;
				result = portals[links[i]].countB;
				break;
			}
		}
		self.x = selfx;
		self.y = selfy;
		self.z = selfZ;
		return result;
	}

	static boolean enabled = true;
	
	static byte difficulty = 0;
	static byte frameToggle = 0;

	static final boolean isLineOpen(Vec3 src, Vec3 dest,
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
