/**
 * Advances a game entity's sprite animation each tick and picks the pose to draw. update
 * dispatches on state.kind, with kinds 0 and 1 sharing one routine, and does nothing once
 * state.animating is false. Each routine first chooses state.animation from the weapon, the
 * movement and state.state. It then steps state.animFrame and maps the frame through both tables
 * into state.currentPose. Death takes effect when a cycle wraps: the routine switches to a final
 * animation and clears animating, so the entity stays on that pose.
 */
public final class EnvelopeSequencer {
    /**
     * Each kind's row holds consecutive pairs: element 2a is the frame count of animation a, and
     * element 2a+1 is where its first frame sits in the same kind's row of poseTables.
     */
    static final byte[][] animRanges = new byte[][]{{1, 0, 8, 1, 6, 10, 1, 17, 6, 18, 1, 25, 6, 26, 5, 33, 4, 38, 1, 42, 1, 43}, {1, 0, 8, 1, 6, 10, 1, 17, 6, 18, 1, 25, 6, 26, 5, 33, 4, 38, 1, 42, 1, 43}, {1, 0, 8, 1, 1, 10, 8, 11, 1, 20, 8, 21, 5, 30, 1, 35}, {1, 0, 8, 1, 1, 10, 1, 11}, {1, 0, 11, 0, 1, 11}};

    /**
     * Each kind's row gives a pose index for each frame position; an animation with pair (n, s)
     * reads entries s through s+n-1.
     */
    static final byte[][] poseTables = new byte[][]{{26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 20, 25}, {26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 20, 25}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 34}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3}};

    /**
     * Animation for kind 2. The selection step leaves animations 6 and above alone, so they play
     * out. Below that, idle is 0, armed idle is 2 or 4, and moving picks 1 + state.state. While
     * moving, a held weapon forces 3 or 5 and resets state.state to 1 even when weaponFlag is not
     * set.
     */
    static final void animateSecondKind(GameState state) {
        if (state.animation < 6) {
            state.animation = 0;
            if (state.weaponFlag) {
                if (state.heldWeapon == 1) {
                    state.animation = 2;
                }

                if (state.heldWeapon > 1) {
                    state.animation = 4;
                }
            }

            if (state.moveDir[0] != 0 || state.moveDir[1] != 0 || state.moveDir[2] != 0) {
                // Without a weapon, a state.state of 2 or more still moves with animation 1, not 1
                // + state.
                if (state.state >= 2 && state.heldWeapon == 0) {
                    state.animation = 1;
                } else {
                    state.animation = (byte) (1 + state.state);
                    if (state.heldWeapon == 1) {
                        state.animation = 3;
                        state.state = 1;
                    }

                    if (state.heldWeapon > 1) {
                        state.animation = 5;
                        state.state = 1;
                    }
                }
            }
        }

        // The frame counter is not reset when the animation changes; the >= check sends it back to
        // 0 if it runs past a shorter new animation, e.g. frame 5 entering a one-frame animation
        // becomes 0.
        ++state.animFrame;
        if (state.animFrame >= animRanges[state.kind][state.animation << 1]) {
            state.animFrame = 0;
            // Death is applied only at a cycle boundary; the lookup below then takes frame 0 of
            // the final animation.
            if (state.dead) {
                state.animation = 7;
                state.animating = false;
            }
        }

        // Pose lookup: with pair (8, 1) and animFrame 3, this reads poseTables[kind][4].
        state.currentPose = poseTables[state.kind][animRanges[state.kind][(state.animation << 1) + 1] + state.animFrame];
    }

    /**
     * Kind 4 has no selection step: it plays whatever animation is set and switches to 2 on death
     * at the next wrap.
     */
    static final void animateWreck(GameState state) {
        ++state.animFrame;
        if (state.animFrame >= animRanges[state.kind][state.animation << 1]) {
            state.animFrame = 0;
            if (state.dead) {
                state.animation = 2;
                state.animating = false;
            }
        }

        state.currentPose = poseTables[state.kind][animRanges[state.kind][(state.animation << 1) + 1] + state.animFrame];
    }

    /**
     * Soldier animation for kinds 0 and 1; selection applies only below 7. Unlike kind 2, the
     * weapon overrides while moving need weaponFlag, so a holder without the flag moves with 1 +
     * state.state.
     */
    static final void animateSoldier(GameState state) {
        if (state.animation < 7) {
            state.animation = 0;
            if (state.weaponFlag) {
                if (state.heldWeapon == 1) {
                    state.animation = 3;
                }

                if (state.heldWeapon > 1) {
                    state.animation = 5;
                }
            }

            if (state.moveDir[0] != 0 || state.moveDir[1] != 0 || state.moveDir[2] != 0) {
                if (state.state >= 2 && state.heldWeapon == 0) {
                    state.animation = 1;
                } else {
                    state.animation = (byte) (1 + state.state);
                    if (state.weaponFlag) {
                        if (state.heldWeapon == 1) {
                            state.animation = 4;
                            state.state = 1;
                        }

                        if (state.heldWeapon > 1) {
                            state.animation = 6;
                            state.state = 1;
                        }
                    }
                }
            }
        }

        ++state.animFrame;
        if (state.animFrame >= animRanges[state.kind][state.animation << 1]) {
            state.animFrame = 0;
            // Dying out of animation 7 ends on 9; any other animation ends on 10.
            if (state.dead) {
                if (state.animation == 7) {
                    state.animation = 9;
                } else {
                    state.animation = 10;
                }

                state.animating = false;
            }
        }

        state.currentPose = poseTables[state.kind][animRanges[state.kind][(state.animation << 1) + 1] + state.animFrame];
    }

    /**
     * Vehicle: while alive it shows 0, or 1 when moving, and leaves animations 2 and above
     * running; those play once and fall back to 0 when they wrap.
     */
    static final void animateVehicle(GameState state) {
        if (!state.dead) {
            if (state.animation < 2) {
                state.animation = 0;
            }

            if (state.moveDir[0] != 0 || state.moveDir[1] != 0 || state.moveDir[2] != 0) {
                state.animation = 1;
            }
        }

        ++state.animFrame;
        if (state.animFrame >= animRanges[state.kind][state.animation << 1]) {
            state.animFrame = 0;
            if (state.animation > 1) {
                state.animation = 0;
            }

            // On death it returns before the pose lookup, so currentPose keeps the last frame
            // drawn.
            if (state.dead) {
                state.animation = 7;
                state.animating = false;
                return;
            }
        }

        state.currentPose = poseTables[state.kind][animRanges[state.kind][(state.animation << 1) + 1] + state.animFrame];
    }

    /**
     * Called once per tick; kinds outside 0 to 4 are ignored.
     */
    static final void update(GameState state) {
        if (state.animating) {
            switch (state.kind) {
                case 0:
                    animateSoldier(state);
                    break;
                case 1:
                    animateSoldier(state);
                    break;
                case 2:
                    animateSecondKind(state);
                    break;
                case 3:
                    animateVehicle(state);
                    break;
                case 4:
                    animateWreck(state);
            }

        }
    }
}
