public final class EnvelopeSequencer {
    static final byte[][] animRanges = new byte[][]{{1, 0, 8, 1, 6, 10, 1, 17, 6, 18, 1, 25, 6, 26, 5, 33, 4, 38, 1, 42, 1, 43}, {1, 0, 8, 1, 6, 10, 1, 17, 6, 18, 1, 25, 6, 26, 5, 33, 4, 38, 1, 42, 1, 43}, {1, 0, 8, 1, 1, 10, 8, 11, 1, 20, 8, 21, 5, 30, 1, 35}, {1, 0, 8, 1, 1, 10, 1, 11}, {1, 0, 11, 0, 1, 11}};

    static final byte[][] poseTables = new byte[][]{{26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 20, 25}, {26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 23, 24, 25, 20, 25}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 34}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, {0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 3}};

    static final void animateSecondKind(GameState state) {
        if (state.mirror < 6) {
            state.mirror = 0;
            if (state.weaponFlag) {
                if (state.step == 1) {
                    state.mirror = 2;
                }

                if (state.step > 1) {
                    state.mirror = 4;
                }
            }

            if (state.stats[0] != 0 || state.stats[1] != 0 || state.stats[2] != 0) {
                if (state.state >= 2 && state.step == 0) {
                    state.mirror = 1;
                } else {
                    state.mirror = (byte) (1 + state.state);
                    if (state.step == 1) {
                        state.mirror = 3;
                        state.state = 1;
                    }

                    if (state.step > 1) {
                        state.mirror = 5;
                        state.state = 1;
                    }
                }
            }
        }

        ++state.frame;
        if (state.frame >= animRanges[state.fill][state.mirror << 1]) {
            state.frame = 0;
            if (state.active) {
                state.mirror = 7;
                state.visible = false;
            }
        }

        state.lives = poseTables[state.fill][animRanges[state.fill][(state.mirror << 1) + 1] + state.frame];
    }

    static final void animateWreck(GameState state) {
        ++state.frame;
        if (state.frame >= animRanges[state.fill][state.mirror << 1]) {
            state.frame = 0;
            if (state.active) {
                state.mirror = 2;
                state.visible = false;
            }
        }

        state.lives = poseTables[state.fill][animRanges[state.fill][(state.mirror << 1) + 1] + state.frame];
    }

    static final void animateSoldier(GameState state) {
        if (state.mirror < 7) {
            state.mirror = 0;
            if (state.weaponFlag) {
                if (state.step == 1) {
                    state.mirror = 3;
                }

                if (state.step > 1) {
                    state.mirror = 5;
                }
            }

            if (state.stats[0] != 0 || state.stats[1] != 0 || state.stats[2] != 0) {
                if (state.state >= 2 && state.step == 0) {
                    state.mirror = 1;
                } else {
                    state.mirror = (byte) (1 + state.state);
                    if (state.weaponFlag) {
                        if (state.step == 1) {
                            state.mirror = 4;
                            state.state = 1;
                        }

                        if (state.step > 1) {
                            state.mirror = 6;
                            state.state = 1;
                        }
                    }
                }
            }
        }

        ++state.frame;
        if (state.frame >= animRanges[state.fill][state.mirror << 1]) {
            state.frame = 0;
            if (state.active) {
                if (state.mirror == 7) {
                    state.mirror = 9;
                } else {
                    state.mirror = 10;
                }

                state.visible = false;
            }
        }

        state.lives = poseTables[state.fill][animRanges[state.fill][(state.mirror << 1) + 1] + state.frame];
    }

    static final void animateVehicle(GameState state) {
        if (!state.active) {
            if (state.mirror < 2) {
                state.mirror = 0;
            }

            if (state.stats[0] != 0 || state.stats[1] != 0 || state.stats[2] != 0) {
                state.mirror = 1;
            }
        }

        ++state.frame;
        if (state.frame >= animRanges[state.fill][state.mirror << 1]) {
            state.frame = 0;
            if (state.mirror > 1) {
                state.mirror = 0;
            }

            if (state.active) {
                state.mirror = 7;
                state.visible = false;
                return;
            }
        }

        state.lives = poseTables[state.fill][animRanges[state.fill][(state.mirror << 1) + 1] + state.frame];
    }

    static final void update(GameState state) {
        if (state.visible) {
            switch (state.fill) {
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
