/**
 * Runs per-tick behaviour for computer-controlled actors and turrets, on 16.16 fixed-point
 * positions that are shifted right by 16 to get whole units for distances. updateState dispatches
 * by actor kind into updateBehavior. updateBehavior picks a target with assignTarget and tests
 * sight with canSeeActor, which walks the room/portal graph until it reaches the target's room or
 * enters a room whose door state is 1. It then runs the step for the current mode and, when
 * modeTimer hits zero, chooses the next mode. Movement uses steerToRange to hold a distance band,
 * and turnYawTowards/turnPitchTowards to rotate in capped steps. The visibility checks and
 * updateTurrets all overwrite the shared scratch vectors GameCanvas.effectPool[0] and [1].
 */
public final class CreatureAi {

	/**
	 * Does nothing while the AI is disabled or the actor is dead. Kind 1 acts only for skins 1-4,
	 * and in multiplayer only on ticks where syncCounter is 0. Kind 2 always acts. Kind 3 acts
	 * only once partner is above 0.
	 */
	public static final void updateState(GameState actor) {
		if (!CreatureAi.enabled || actor.dead) {
			return;
		}
		switch (actor.kind) {
		case 1:
			switch (actor.skin) {
			case 1:
			case 2:
			case 3:
			case 4:
				if (GameCanvas.multiplayer) {
					if (GameCanvas2.syncCounter == 0) {
						updateBehavior(actor);
					}
					break;
				} else {
					if (GameCanvas2.currentLevel == 6 || GameCanvas2.currentLevel == 7) {
						if (actor.partner == -1)
							boardNearbyVehicle(actor);
					}
					// Boarding sets partner, so a soldier that boarded in this same call is
					// skipped.
					if (actor.partner == -1)
						updateBehavior(actor);
				}
				break;
			}
			break;
		case 2:
			updateBehavior(actor);
			break;
		case 3:
			if (actor.partner > 0) {
				updateBehavior(actor);
			}
			break;
		}
	}

	/**
	 * Stores a unit vector toward (x,y), scaled by 65536, in facing. It sets moveDir toward the
	 * point when the distance is above maxDist, away from it when below minDist, and leaves
	 * moveDir alone inside the band. Returns whether moveDir was set.
	 */
	public static final boolean steerToRange(GameState actor, int x, int y,
			int maxDist, int minDist) {
		boolean steered = false;
		int dx = actor.x - x >> 16;
		int dy = actor.y - y >> 16;
		int currentDist = dx * dx + dy * dy;
		// integer square root of the squared distance
		int testValue = 1 << 30;
		int retval = 0;
		// Bit-by-bit square root: testValue walks down the powers of four; for example, a squared
		// distance of 25 ends with retval 5.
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
		// A zero distance becomes 1 so the divisions below cannot divide by zero; facing then
		// comes out as (0,0).
		if (currentDist == 0)
			currentDist = 1;
		// dx is actor minus point, hence the negation. Example: dx=-3, dy=-4 gives distance 5 and
		// a unit vector of (39321, 52428), that is 0.6 and 0.8 in 16.16.
		int unitX = (-dx << 16) / currentDist;
		int unitY = (-dy << 16) / currentDist;
		actor.facing[0] = unitX;
		actor.facing[1] = unitY;
		if (currentDist > maxDist) {
			actor.moveDir[0] = unitX;
			actor.moveDir[1] = unitY;
			steered = true;
		} else if (currentDist < minDist) {
			actor.moveDir[0] = -unitX;
			actor.moveDir[1] = -unitY;
			steered = true;
		}
		return steered;
	}

	/**
	 * For each enabled 5-byte turret record, this tests whether a player is visible from 100 units
	 * below the turret. It then advances the record's state: 0 is closed, 1 is opening, and values
	 * counting down from 127 are firing. Finally it places the two hatch objects and the turret
	 * from the open amount.
	 */
	public static final void updateTurrets() {
		StateBuffer[] shapes = GameCanvas.rooms;
		byte turrets[] = GameCanvas.turretTable;
		short turretPitches[] = GameCanvas.turretPitches;
		FrameState hatchN = null;
		FrameState hatchS = null;
		FrameState[] objs = GameCanvas.objects;
		int specialLength = GameCanvas.turretTable.length;
		Vec3 playerPos = GameCanvas.effectPool[0];
		Vec3 pos2 = GameCanvas.effectPool[1];

		// each record holds 5 bytes: object, shape, open amount, state, enabled flag
		for (int i = 0; i < specialLength; i += 5) {
			if (turrets[i + 4] == 0) {
				continue;
			}
			// The player checked first is actors[0], or the last actor when running as the
			// Bluetooth server.
			GameState act = GameCanvas.actors[0];
			if (GameCanvas.multiplayer && BluetoothLink.serverMode)
				act = GameCanvas.actors[GameCanvas.actorCount - 1];
			playerPos.x = act.x;
			playerPos.y = act.y;
			playerPos.z = act.z;
			StateBuffer shape = shapes[turrets[i + 1]];
			// The turret room's first portal is taken as the link to roomBelow, which is whichever
			// side of it is not the turret room.
			byte roomBelow = GameCanvas.portals[shape.portals[0]].roomA == turrets[i + 1] ? (byte) GameCanvas.portals[shape.portals[0]].roomB
					: (byte) GameCanvas.portals[shape.portals[0]].roomA;
			FrameState turret = objs[turrets[i]];
			pos2.x = turret.posX;
			pos2.y = turret.posY;
			pos2.z = turret.posZ - (100 << 16);
			boolean connected = false;
			if (!act.dead
					&& CreatureAi.isLineOpen(pos2, playerPos, roomBelow, act.room)) {
				connected = true;
			} else if (GameCanvas.multiplayer) {
				if (BluetoothLink.serverMode) {
					act = GameCanvas.actors[0];
				} else {
					act = GameCanvas.actors[GameCanvas.actorCount - 1];
				}
				playerPos.x = act.x;
				playerPos.y = act.y;
				playerPos.z = act.z;
				if (!act.dead
						&& CreatureAi.isLineOpen(pos2, playerPos, roomBelow, act.room)) {
					connected = true;
				}
			}

			switch (turrets[i + 3]) {

			case 0:
				// A closed turret wakes when a player is seen or when focusIndex names this
				// turret's object; the open amount decays by 1 per call while closed.
				if (connected || GameCanvas.focusIndex == turrets[i]) {
					turrets[i + 3] = 1;
				}
				if (turrets[i + 2] > 0) {
					turrets[i + 2]--;
				}
				break;
			case 1:
				// Opening adds 1 per call, so from 0 it takes 32 calls to reach 32 and switch to
				// the firing value 127.
				if (turrets[i + 2] < 32) {
					turrets[i + 2]++;
				}
				if (turrets[i + 2] == 32) {
					turrets[i + 3] = 127;
				}
				break;
			// Firing state: every call with a player in sight resets it to 127, then every call
			// decrements it. Reaching 1 snaps it to 0, so the turret closes 125 calls after the
			// last sighting.
			default:
				if (connected) {
					turrets[i + 3] = 127;
					// Temporarily places the player actor at the muzzle with the turret's yaw and
					// stored pitch, so the actor-turning helpers can aim the turret. pos2 keeps
					// the player's real position as the aim point, and everything is restored
					// below.
					pos2.x = act.x;
					pos2.y = act.y;
					pos2.z = act.z;
					act.x = turret.posX;
					act.y = turret.posY;
					act.z = turret.posZ - (100 << 16);
					short savedPitch = act.pitch;
					short savedYaw = act.yaw;
					act.yaw = (short) (359 - turret.yaw);
					act.pitch = turretPitches[i / 5];

					// turnYawTowards rewrites facing, so the player's facing is saved here.
					int sx = act.facing[0];
					int sy = act.facing[1];
					// Fires only when both axes report alignment. Because of &&, the pitch is not
					// turned in a call where yaw is still off.
					if (CreatureAi.turnYawTowards(act, pos2.x, pos2.y, 10)
							&& CreatureAi.turnPitchTowards(act, pos2.x,
									pos2.y, pos2.z, 10)) {
						GameCanvas.fireTurret(turret, act.pitch, act.yaw,
								roomBelow);
						// The muzzle effect is spawned on every other call, offset by 155 times
						// the yaw's table values and placed 20 units below the turret.
						if (CreatureAi.frameToggle == 0) {
							GameCanvas.addEffect(
									turret.posX
											+ -MathUtil.sinTable[act.yaw]
											* 155, turret.posY
											+ -MathUtil.cosTable[act.yaw]
											* 155, turret.posZ - (20 << 16),
									(byte) 3, roomBelow);
						}
					}
					act.facing[0] = sx;
					act.facing[1] = sy;
					// Writes the aimed yaw and pitch back into the turret, undoing the 359-minus
					// conversion used on entry.
					turret.yaw = (359 - act.yaw);
					turretPitches[i / 5] = act.pitch;
					act.pitch = savedPitch;
					act.yaw = savedYaw;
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

			// Hatches are the objects of type 32 and 33 inside the turret room's object range.
			int mid = (shape.maxY + shape.minY) >> 1;
			for (int j = shape.firstObject; j < shape.objectEnd; j++) {
				if (objs[j].type == 32) {
					hatchN = objs[j];
				}
				if (objs[j].type == 33) {
					hatchS = objs[j];
				}
			}
			// Open amounts 0-16 slide the hatches apart from the room's Y midpoint by
			// amount*150/16 units each, so 16 gives 150. Above 16 the turret sinks from 44 units
			// over minZ by (amount-16)*100/16. It passes below minZ from amount 24 (44-50), and 32
			// leaves it 56 units under, in roomBelow.
			if (turrets[i + 2] < 17) {
				hatchN.posY = mid
						+ (((turrets[i + 2] * 150 >> 4)) << 16);
				hatchS.posY = mid
						- (((turrets[i + 2] * 150 >> 4)) << 16);
			} else {
				turret.posZ = shape.minZ + (44 << 16)
						- ((((turrets[i + 2] - 16) * 100 >> 4)) << 16);

				if (turret.posZ < shape.minZ) {
					turret.room = roomBelow;
					continue;
				}
				turret.room = turrets[i + 1];
			}

		}
		// Alternates between 0 and 1 on each call.
		frameToggle++;
		if (frameToggle > 1) {
			frameToggle = 0;
		}
	}

	/**
	 * Actors with skin above 2 and actors with skin 2 or below are opposing sides. Each takes the
	 * first living, visible actor of the other side as its target, and keeps the old target if
	 * none is visible. The search for skin 2 or below starts at index 1, so it never picks actor
	 * 0. Returns 0 on every path.
	 */
	static final int assignTarget(GameState state) {
		GameState[] elements = GameCanvas.actors;
		if (state.skin > 2) {
			for (int i = 0; i < elements.length; i++) {
				if (!elements[i].dead && elements[i].skin < 3
						&& CreatureAi.canSeeActor(state, elements[i])) {
					state.target = (byte) i;
					return 0;
				}
			}
		} else {
			for (int i = 1; i < elements.length; i++) {
				if (!elements[i].dead && elements[i].skin > 2
						&& CreatureAi.canSeeActor(state, elements[i])) {
					state.target = (byte) i;
					break;
				}
			}
		}
		return 0;
	}

	/**
	 * Pairs the soldier with the first unpaired kind-3 actor whose summed per-axis distance is
	 * under 400 units. It links both partner fields and disables the soldier; nothing changes if
	 * no vehicle is near.
	 */
	public static final void boardNearbyVehicle(GameState soldier) {
		GameState[] actors = GameCanvas.actors;
		for (int i = 1; i < GameCanvas.actorCount; i++) {
			if (actors[i].kind == 3 && actors[i].partner == -1
					&& Math.abs(actors[i].x - soldier.x >> 16)
							+ Math.abs(actors[i].y - soldier.y >> 16)
							+ Math.abs(actors[i].z - soldier.z >> 16) < 400) {
				soldier.partner = (byte) i;
				actors[i].partner = soldier.index;
				soldier.enabled = false;
				return;
			}
		}
	}

	/**
	 * Follows the segment from the actor to dest through portals. Each step asks crossedPortal for
	 * the next portal out of the current room, given the previous index, and moves to the room on
	 * the other side. Returns true on reaching destNode, and false if no portal is crossed or the
	 * room entered has door state 1.
	 */
	static final boolean canSeePoint(GameState state, Vec3 dest,
			int destNode) {
		if (state.room == destNode)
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
		short prevNode = state.room;
		while (true) {
			idx = MathUtil.crossedPortal(prevNode, startPos, destVec, idx);
			if (idx == -1)
				return false;

			if (GameCanvas.portals[idx].roomA == prevNode)
				prevNode = GameCanvas.portals[idx].roomB;
			else
				prevNode = GameCanvas.portals[idx].roomA;

			if (destNode == prevNode)
				return true;

			// The door check comes after the destination check, so a destination room with door
			// state 1 still counts as visible.
			if (GameCanvas.doorStates[prevNode] == 1)
				return false;
		}

	}

	/**
	 * The same portal walk as canSeePoint, but when the target is actor 0 the segment ends at the
	 * camera position instead of the actor.
	 */
	static final boolean canSeeActor(GameState from, GameState to) {
		if (from.room == to.room)
			return true;
		int idx = -1;
		Vec3 startPos = GameCanvas.effectPool[0];
		Vec3 destVec = GameCanvas.effectPool[1];
		startPos.x = from.x;
		startPos.y = from.y;
		startPos.z = from.z;
		if (to.index == 0) {
			destVec.x = GameCanvas.cameraPos[0];
			destVec.y = GameCanvas.cameraPos[1];
			destVec.z = GameCanvas.cameraPos[2];
		} else {
			destVec.x = to.x;
			destVec.y = to.y;
			destVec.z = to.z;
		}
		short prevNode = from.room;
		while (true) {
			idx = MathUtil.crossedPortal(prevNode, startPos, destVec, idx);
			if (idx == -1)
				return false;

			if (GameCanvas.portals[idx].roomA == prevNode)
				prevNode = GameCanvas.portals[idx].roomB;
			else
				prevNode = GameCanvas.portals[idx].roomA;

			if (to.room == prevNode)
				return true;

			if (GameCanvas.doorStates[prevNode] == 1)
				return false;
		}

	}

	/**
	 * Refreshes the target, applies the current mode's movement, aiming and firing, and on timer
	 * expiry picks the next mode. Modes: 0/1 wander, 2 engage from place, 3 close in, 4/5
	 * sidestep, 6 back off, 7 flee.
	 */
	static final void updateBehavior(GameState state) {
		GameState target = null;
		boolean seesTarget = false;
		if (state.target < 0)
			assignTarget(state);
		else if (GameCanvas.actors[state.target].dead) {
			state.target = -1;
			assignTarget(state);
		}
		if (state.target >= 0) {
			target = GameCanvas.actors[state.target];
			seesTarget = canSeeActor(state, target);
			// In modes 0 and 1, a target behind the actor is not noticed.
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
				state.modeTimer = 35;
				break;
			}
			// A goal of (0,0) means no waypoint has been chosen yet.
			if (state.goalX == 0 && state.goalY == 0)
				chooseWaypoint(state);
			// Whenever the actor is outside the 200-320 band, it turns toward the goal and walks
			// along its new facing, overriding the moveDir that steerToRange set.
			if (steerToRange(state, state.goalX, state.goalY, 320, 200)) {
				turnYawTowards(state, state.goalX, state.goalY, 10);
				state.moveDir[0] = state.facing[0];
				state.moveDir[1] = state.facing[1];
			}
			break;
		case 2:
			if (seesTarget) {
				// While the target is seen, its position becomes the goal, so losing sight leaves
				// the last known position to aim at.
				state.goalX = target.x;
				state.goalY = target.y;
				state.goalZ = target.z;
				if (turnYawTowards(state, target.x, target.y, 10)
						&& turnPitchTowards(state, target.x, target.y,
								target.z, 10)) {
					if (state.fireDelay == 0) {
						GameCanvas.fireActorWeapon(state);
						state.fireDelay = GameCanvas.fireDelays[state.heldWeapon];
						// phase counts the shots fired in this engagement; the mode 2 timeout
						// reads it.
						state.phase++;
					}
				}
				break;
			} else {
				// Without sight it keeps turning toward the last known position and firing there;
				// phase is not advanced.
				if (turnYawTowards(state, state.goalX, state.goalY, 10)
						&& turnPitchTowards(state, state.goalX, state.goalY,
								state.goalZ, 10)) {
					if (state.fireDelay == 0) {
						GameCanvas.fireActorWeapon(state);
						state.fireDelay = GameCanvas.fireDelays[state.heldWeapon];
						state.fireDelay = 10;
					}
				}
			}
			break;
		case 3:
			if (!seesTarget) {
				if (steerToRange(state, state.goalX, state.goalY, 200, 30)) {
					turnYawTowards(state, state.goalX, state.goalY, 10);
					state.moveDir[0] = state.facing[0];
					state.moveDir[1] = state.facing[1];
				}
				break;
			}
			// Moves only outside the 30-200 band around the goal. Its facing points at the target
			// after turning, so it advances toward the target while shooting.
			if (steerToRange(state, state.goalX, state.goalY, 200, 30)) {
				if (turnYawTowards(state, target.x, target.y, 10)
						&& turnPitchTowards(state, target.x, target.y,
								target.z, 10)) {
					if (state.fireDelay == 0) {
						GameCanvas.fireActorWeapon(state);
						state.fireDelay = GameCanvas.fireDelays[state.heldWeapon];
						state.phase++;
					}

				}
				state.moveDir[0] = state.facing[0];
				state.moveDir[1] = state.facing[1];
			}

			break;
		case 4:
			if (seesTarget) {
				if (steerToRange(state, state.goalX, state.goalY, 200, 30)) {
					turnYawTowards(state, state.goalX, state.goalY, 10);
					// Moves at right angles to the facing, to one side here and to the other in
					// mode 5.
					state.moveDir[0] = state.facing[1];
					state.moveDir[1] = -state.facing[0];
				}
			}
			break;
		case 5:
			if (seesTarget) {
				if (steerToRange(state, state.goalX, state.goalY, 200, 30)) {
					turnYawTowards(state, state.goalX, state.goalY, 10);
					state.moveDir[0] = -state.facing[1];
					state.moveDir[1] = state.facing[0];
				}
			}
			break;
		case 6:
			if (target == null)
				break;
			// Uses the distance to the target rather than the goal, and moves opposite its facing,
			// backing off from the target it has turned toward.
			if (steerToRange(state, target.x, target.y, 200, 30)) {
				if (seesTarget) {
					if (turnYawTowards(state, target.x, target.y, 10)
							&& turnPitchTowards(state, target.x,
									target.y, target.z, 10)) {
						if (state.fireDelay == 0) {
							GameCanvas.fireActorWeapon(state);
							state.fireDelay = GameCanvas.fireDelays[state.heldWeapon];
							state.phase++;
						}
					}
				}
				state.moveDir[0] = -state.facing[0];
				state.moveDir[1] = -state.facing[1];
			}
			break;
		case 7:
			turnYawTowards(state, state.goalX, state.goalY, 10);
			state.moveDir[0] = state.facing[0];
			state.moveDir[1] = state.facing[1];
			break;
		}
		// The timer decrements at the end of each call; at 0 the current mode decides what
		// follows.
		if (state.modeTimer == 0) {
			switch (state.mode) {
			case 0:
				state.modeTimer = 50;
				// Once inside the band, the actor picks a new waypoint and waits 50 ticks (30 in
				// mode 1).
				if (!steerToRange(state, state.goalX, state.goalY, 320, 200))
					chooseWaypoint(state);
				break;
			case 1:
				state.modeTimer = 30;
				if (!steerToRange(state, state.goalX, state.goalY, 320, 200))
					chooseWaypoint(state);
				break;
			case 2:
				// Below 40 health, a coin flip chooses between fleeing and backing off. Fleeing
				// goes to a neighbouring room hidden from the target, via mode 7; if no such room
				// exists the mode and timer stay unchanged, so this is re-rolled next call.
				// Backing off is mode 6 for 20 ticks.
				if (state.health < 40) {
					if ((MathUtil.random.nextInt() & 1) == 1) {
						int alt = state.room;
						if (target != null)
							alt = CreatureAi.findHidingRoom(
									state.room, state, target);
						if (alt != state.room) {
							state.lastRoom = state.room;
							state.goalX = (GameCanvas.rooms[alt].maxX + GameCanvas.rooms[alt].minX) >> 1;
							state.goalY = (GameCanvas.rooms[alt].maxY + GameCanvas.rooms[alt].minY) >> 1;
							state.goalZ = (GameCanvas.rooms[alt].maxZ + GameCanvas.rooms[alt].minZ) >> 1;
							state.mode = 7;
							state.modeTimer = 30;
						}
					} else {
						state.mode = 6;
						state.modeTimer = 20;
					}
				} else {
					if (seesTarget) {
						state.modeTimer = 30;
						// More than 4 shots switches to closing in, for 50 ticks if the summed
						// axis distance exceeds 1500 units (1500<<16 = 98304000). 3-4 shots
						// switches to sidestepping a random side for 8 ticks.
						if (state.phase > 4) {
							if (Math.abs(target.x - state.x)
									+ Math.abs(target.y - state.y) > 98304000)
								state.modeTimer = 50;
							state.mode = 3;
						} else if (state.phase > 2) {
							state.modeTimer = 8;
							state.mode = (byte) (4 + (MathUtil.random
									.nextInt() & 1));
						}
					} else {
						// Without sight it waits 35 ticks, and closes in on a coin flip or after
						// more than 12 shots.
						state.modeTimer = 35;
						if ((MathUtil.random.nextInt() & 1) == 1)
							state.mode = 3;
						if (state.phase > 12)
							state.mode = 3;
					}
				}
				state.phase = 0;
				break;
			// Returns to mode 2 if the target is seen. Otherwise it goes to mode 1 when already
			// inside the 30-200 band, and to mode 0 when not. modeTimer stays 0, so the wander
			// timeout runs next call.
			case 3:
				state.mode = 0;
				if (seesTarget) {
					state.mode = 2;
					break;
				}
				if (!steerToRange(state, state.goalX, state.goalY, 200, 30))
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
				state.modeTimer = 10;
				break;
			case 7:
				// After fleeing, the goal becomes the centre of the room it fled from, and it
				// closes in there for 30 ticks.
				state.goalX = (GameCanvas.rooms[state.lastRoom].maxX + GameCanvas.rooms[state.lastRoom].minX) >> 1;
				state.goalY = (GameCanvas.rooms[state.lastRoom].maxY + GameCanvas.rooms[state.lastRoom].minY) >> 1;
				state.goalZ = (GameCanvas.rooms[state.lastRoom].maxZ + GameCanvas.rooms[state.lastRoom].minZ) >> 1;
				state.mode = 3;
				state.modeTimer = 30;
				break;
			}
		}
		// Rebuilds facing from yaw, replacing the unit vector that steerToRange stored.
		state.facing[0] = -MathUtil.sinTable[state.yaw];
		state.facing[1] = -MathUtil.cosTable[state.yaw];
		if (state.modeTimer > 0)
			state.modeTimer--;
		if (state.fireDelay > 0)
			state.fireDelay--;
	}

	/**
	 * Targets the centre of the far room of a random portal, unless that room is lastRoom.
	 * Otherwise it takes the first neighbour in portal order that is not lastRoom, and if all are
	 * lastRoom, the last neighbour scanned. Only the random pick sets goalZ. lastRoom becomes the
	 * current room, which discourages walking straight back.
	 */
	static final void chooseWaypoint(GameState state) {
		int choice = 0;
		short currentNode = state.room;
		byte[] links = GameCanvas.rooms[currentNode].portals;
		int linkCount = GameCanvas.rooms[currentNode].portalCount;
		PolygonClipper[] portals = GameCanvas.portals;
		// Math.abs of the remainder gives 0 to linkCount-1; linkCount must be positive.
		choice = Math.abs(MathUtil.random.nextInt() % linkCount);

		if (portals[links[choice]].roomA == currentNode) {
			if (portals[links[choice]].roomB != state.lastRoom) {
				StateBuffer nextRoom = GameCanvas.rooms[portals[links[choice]].roomB];
				state.lastRoom = state.room;
				state.goalX = (nextRoom.maxX + nextRoom.minX) >> 1;
				state.goalY = (nextRoom.maxY + nextRoom.minY) >> 1;
				state.goalZ = (nextRoom.maxZ + nextRoom.minZ) >> 1;
				return;
			}
		} else if (portals[links[choice]].roomA != state.lastRoom) {
			StateBuffer nextRoom = GameCanvas.rooms[portals[links[choice]].roomA];
			state.lastRoom = state.room;
			state.goalX = (nextRoom.maxX + nextRoom.minX) >> 1;
			state.goalY = (nextRoom.maxY + nextRoom.minY) >> 1;
			state.goalZ = (nextRoom.maxZ + nextRoom.minZ) >> 1;
			return;
		}
		short lastNeighbour = 0;
		for (int i = 0; i < linkCount; i++) {
			if (portals[links[i]].roomA != state.room) {
				lastNeighbour = portals[links[i]].roomA;
				if (portals[links[i]].roomA != state.lastRoom) {
					StateBuffer nextRoom = GameCanvas.rooms[portals[links[i]].roomA];
					state.lastRoom = state.room;
					state.goalX = (nextRoom.maxX + nextRoom.minX) >> 1;
					state.goalY = (nextRoom.maxY + nextRoom.minY) >> 1;
					return;
				}
			} else {
				lastNeighbour = portals[links[i]].roomB;
				if (portals[links[i]].roomB != state.lastRoom) {
					StateBuffer nextRoom = GameCanvas.rooms[portals[links[i]].roomB];
					state.lastRoom = state.room;
					state.goalX = (nextRoom.maxX + nextRoom.minX) >> 1;
					state.goalY = (nextRoom.maxY + nextRoom.minY) >> 1;
					return;
				}
			}
		}
		StateBuffer fallbackRoom = GameCanvas.rooms[lastNeighbour];
		state.lastRoom = state.room;
		state.goalX = (fallbackRoom.maxX + fallbackRoom.minX) >> 1;
		state.goalY = (fallbackRoom.maxY + fallbackRoom.minY) >> 1;
	}

	/**
	 * True when the other actor is behind the viewer. The offset from the other actor to the
	 * viewer (or to the camera for actor 0) then has a positive dot product with facing. Long
	 * products keep it from overflowing int.
	 */
	public static final boolean facesAway(GameState viewer, GameState other) {
		int u = 0;
		int v = 0;
		if (viewer.index == 0) {
			u = GameCanvas.cameraPos[0] - other.x >> 16;
			v = GameCanvas.cameraPos[1] - other.y >> 16;
		} else {
			u = viewer.x - other.x >> 16;
			v = viewer.y - other.y >> 16;
		}
		if (u * (long) viewer.facing[0] + v * (long) viewer.facing[1] > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Steps pitch by maxTurn toward the target, wrapping within 0-359, then backs off one degree
	 * at a time while that step overshot. Returns true only when an overshoot was trimmed, meaning
	 * the target was within maxTurn.
	 */
	static final boolean turnPitchTowards(GameState state, int x, int y,
			int z, int maxTurn) {
		int deltaZ = state.z - z >> 16;
		int deltaX = state.x - x >> 16;
		int deltaY = state.y - y >> 16;
		// Projects the horizontal offset onto the yaw direction to get the forward distance that
		// pairs with deltaZ.
		int dxy = (deltaX * MathUtil.sinTable[state.yaw]
				+ deltaY * MathUtil.cosTable[state.yaw]) >> 16;
		int cosPitch = MathUtil.sinTable[state.pitch];
		int sinPitch = MathUtil.cosTable[state.pitch];
		boolean aligned = false;
		if ((long) -cosPitch * deltaZ - (long) dxy * sinPitch >> 16 > 0) {
			state.pitch += maxTurn;
			if (state.pitch > 359)
				state.pitch -= 360;
			cosPitch = MathUtil.sinTable[state.pitch];
			sinPitch = MathUtil.cosTable[state.pitch];
			while ((long) -cosPitch * deltaZ - (long) dxy * sinPitch >> 16 <= 0) {
				aligned = true;
				state.pitch -= 1;
				if (state.pitch < 0)
					state.pitch += 360;
				cosPitch = MathUtil.sinTable[state.pitch];
				sinPitch = MathUtil.cosTable[state.pitch];
			}
		} else {
			state.pitch -= maxTurn;
			if (state.pitch < 0)
				state.pitch += 360;
			cosPitch = MathUtil.sinTable[state.pitch];
			sinPitch = MathUtil.cosTable[state.pitch];
			while ((long) -cosPitch * deltaZ - (long) dxy * sinPitch >> 16 > 0) {
				aligned = true;
				state.pitch += 1;
				if (state.pitch > 359)
					state.pitch -= 360;
				cosPitch = MathUtil.sinTable[state.pitch];
				sinPitch = MathUtil.cosTable[state.pitch];
			}
		}
		return aligned;
	}

	/**
	 * The sign of the cross product between the offset and facing picks the turn side. Example
	 * with maxTurn 10: a target 5 degrees off makes yaw overshoot by 5, step back, and return
	 * true. A target 30 degrees off moves yaw 10 and returns false. Leaves facing matching the
	 * final yaw.
	 */
	static final boolean turnYawTowards(GameState state, int x, int y,
			int maxTurn) {
		int deltaX = state.x - x >> 16;
		int deltaY = state.y - y >> 16;
		boolean aligned = false;
		state.facing[0] = -MathUtil.sinTable[state.yaw];
		state.facing[1] = -MathUtil.cosTable[state.yaw];
		if ((deltaY * (long) state.facing[0] - deltaX * (long) state.facing[1]) >> 16 < 0) {
			state.yaw -= maxTurn;
			if (state.yaw < 0)
				state.yaw += 360;
			state.facing[0] = -MathUtil.sinTable[state.yaw];
			state.facing[1] = -MathUtil.cosTable[state.yaw];
			while ((deltaY * (long) state.facing[0] - deltaX * (long) state.facing[1]) >> 16 >= 0) {
				aligned = true;
				state.yaw += 1;
				if (state.yaw > 359)
					state.yaw -= 360;
				state.facing[0] = -MathUtil.sinTable[state.yaw];
				state.facing[1] = -MathUtil.cosTable[state.yaw];
			}
		} else {
			state.yaw += maxTurn;
			if (state.yaw > 359)
				state.yaw -= 360;
			state.facing[0] = -MathUtil.sinTable[state.yaw];
			state.facing[1] = -MathUtil.cosTable[state.yaw];
			while ((deltaY * (long) state.facing[0] - deltaX * (long) state.facing[1]) >> 16 < 0) {
				aligned = true;
				state.yaw -= 1;
				if (state.yaw < 0)
					state.yaw += 360;
				state.facing[0] = -MathUtil.sinTable[state.yaw];
				state.facing[1] = -MathUtil.cosTable[state.yaw];
			}
		}
		return aligned;
	}

	/**
	 * Tries neighbours in portal order, moving self to each neighbour's centre, and returns the
	 * first from which canSeeActor fails to see the threat. Returns room if none qualifies.
	 * self.room is unchanged, so each walk starts from the original room, and self's position is
	 * restored before returning.
	 */
	static final int findHidingRoom(int room, GameState self, GameState threat) {
		int result = room;
		byte[] links = GameCanvas.rooms[room].portals;
		int linkCount = GameCanvas.rooms[room].portalCount;
		PolygonClipper[] portals = GameCanvas.portals;
		int selfx = self.x;
		int selfy = self.y;
		int selfZ = self.z;
		for (int i = 0; i < linkCount; i++) {
			if (portals[links[i]].roomA != room) {
				StateBuffer neighbour = GameCanvas.rooms[portals[links[i]].roomA];
				self.x = (neighbour.maxX + neighbour.minX) >> 1;
				self.y = (neighbour.maxY + neighbour.minY) >> 1;
				self.z = (neighbour.maxZ + neighbour.minZ) >> 1;
				if (canSeeActor(self, threat)) {
					continue;
				} else {
					result = portals[links[i]].roomA;
					break;
				}
			} else {
				StateBuffer neighbour = GameCanvas.rooms[portals[links[i]].roomB];
				self.x = (neighbour.maxX + neighbour.minX) >> 1;
				self.y = (neighbour.maxY + neighbour.minY) >> 1;
				self.z = (neighbour.maxZ + neighbour.minZ) >> 1;
				if (canSeeActor(self, threat))
					continue;
				result = portals[links[i]].roomB;
				break;
			}
		}
		self.x = selfx;
		self.y = selfy;
		self.z = selfZ;
		return result;
	}

	/**
	 * Master switch read by updateState.
	 */
	static boolean enabled = true;
	
	static byte difficulty = 0;
	static byte frameToggle = 0;

	/**
	 * The same portal walk as canSeeActor, between two given points and rooms; updateTurrets
	 * starts it from roomBelow.
	 */
	static final boolean isLineOpen(Vec3 src, Vec3 dest,
			int startNode, int endNode) {
		if (startNode == endNode)
			return true;
		int idx = -1;
		int currentNode = startNode;
		while (true) {
			idx = MathUtil.crossedPortal(currentNode, src, dest, idx);
			if (idx == -1)
				return false;

			if (GameCanvas.portals[idx].roomA == currentNode)
				currentNode = GameCanvas.portals[idx].roomB;
			else
				currentNode = GameCanvas.portals[idx].roomA;

			if (endNode == currentNode)
				return true;

			if (GameCanvas.doorStates[currentNode] == 1)
				return false;
		}

	}

}
