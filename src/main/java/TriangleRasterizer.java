public final class TriangleRasterizer {
	static int triangleCount;
	static short shortFlag = 0;

	static {
		triangleCount = 0;
	}

	// Converts a 16.16 fixed-point value to an integer, rounding up
	private static final int shiftRoundUp(final int value) {
		return (value >> 16 << 16 < value) ? (value >> 16) + 1 : value >> 16;
	}

	static final void drawTriangleKeyed(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int u_delta_col, final int v_delta_col) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int pixel = 0;
		int fp_rs_x = 0;
		int fp_re_x = 0;
		int fp_l_x = 0;
		int fp_rs_u = 0;
		int fp_l_u = 0;
		int fp_re_u = 0;
		int fp_rs_v = 0;
		int fp_l_v = 0;
		int fp_re_v = 0;
		int row_off = 0;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		int fp_dx1 = 0;
		int fp_dx2 = 0;
		int fp_dx3 = 0;
		int fp_du1 = 0;
		int fp_du2 = 0;
		int fp_du3 = 0;
		int fp_dv1 = 0;
		int fp_dv2 = 0;
		int fp_dv3 = 0;
		row_off = vec_0.sy * 176;
		fp_l_x = (vec_0.sx << 16);
		fp_rs_x = (vec_1.sx << 16);
		fp_re_x = (vec_0.sx << 16);
		fp_l_u = (vec_0.u << 16);
		fp_rs_u = (vec_1.u << 16);
		fp_re_u = (vec_0.u << 16);
		fp_l_v = (vec_0.v << 16);
		fp_rs_v = (vec_1.v << 16);
		fp_re_v = (vec_0.v << 16);
		fp_dx1 = (vec_2.sx - vec_0.sx) * ReciprocalTable[vec_2.sy - vec_0.sy];
		fp_dx2 = (vec_1.sx - vec_0.sx) * ReciprocalTable[vec_1.sy - vec_0.sy];
		fp_dx3 = (vec_2.sx - vec_1.sx) * ReciprocalTable[vec_2.sy - vec_1.sy];
		fp_du1 = (vec_2.u - vec_0.u) * ReciprocalTable[vec_2.sy - vec_0.sy];
		fp_du2 = (vec_1.u - vec_0.u) * ReciprocalTable[vec_1.sy - vec_0.sy];
		fp_du3 = (vec_2.u - vec_1.u) * ReciprocalTable[vec_2.sy - vec_1.sy];
		fp_dv1 = (vec_2.v - vec_0.v) * ReciprocalTable[vec_2.sy - vec_0.sy];
		fp_dv2 = (vec_1.v - vec_0.v) * ReciprocalTable[vec_1.sy - vec_0.sy];
		fp_dv3 = (vec_2.v - vec_1.v) * ReciprocalTable[vec_2.sy - vec_1.sy];
		int n = 0;
		int fp_cu = 0;
		int fp_cv = 0;
		int line;
		if (fp_dx1 < fp_dx2) {
			for (line = vec_0.sy; line <= vec_1.sy; ++line) {
				fp_cu = fp_l_u;
				fp_cv = fp_l_v;
				pixel = row_off + (fp_l_x >> 16);
				n = shiftRoundUp(fp_re_x - fp_l_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					final int texel = tex_data[((fp_cv >> 16 << 6) + (fp_cu >> 16) & 0xFFF)];
					final int color = pix_data[texel];
					if (color != 0) {
						screen_pixels[pixel] = color;
					}
					++pixel;
				}
				fp_l_x += fp_dx1;
				fp_re_x += fp_dx2;
				fp_l_u += fp_du1;
				fp_l_v += fp_dv1;
				fp_re_u += 0;
				fp_re_v += 0;
				row_off += 176;
			}
		} else {
			for (line = vec_0.sy; line <= vec_1.sy; ++line) {
				fp_cu = fp_re_u;
				fp_cv = fp_re_v;
				pixel = row_off + (fp_re_x >> 16);
				n = shiftRoundUp(fp_l_x - fp_re_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					final int texel = tex_data[((fp_cv >> 16 << 6) + (fp_cu >> 16) & 0xFFF)];
					final int color = pix_data[texel];
					if (color != 0) {
						screen_pixels[pixel] = color;
					}
					++pixel;
				}
				fp_l_x += fp_dx1;
				fp_re_x += fp_dx2;
				fp_l_u += 0;
				fp_l_v += 0;
				fp_re_u += fp_du2;
				fp_re_v += fp_dv2;
				row_off += 176;
			}
		}
		if (fp_dx1 + fp_l_x < fp_dx3 + fp_rs_x) {
			while (line < vec_2.sy) {
				fp_cu = fp_l_u;
				fp_cv = fp_l_v;
				pixel = row_off + (fp_l_x >> 16);
				n = shiftRoundUp(fp_rs_x - fp_l_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					final int texel = tex_data[((fp_cv >> 16 << 6) + (fp_cu >> 16) & 0xFFF)];
					final int color = pix_data[texel];
					if (color != 0) {
						screen_pixels[pixel] = color;
					}
					++pixel;
				}
				fp_l_x += fp_dx1;
				fp_rs_x += fp_dx3;
				fp_l_u += fp_du1;
				fp_l_v += fp_dv1;
				fp_rs_u += 0;
				fp_rs_v += 0;
				row_off += 176;
				++line;
			}
		} else {
			while (line < vec_2.sy) {
				fp_cu = fp_rs_u;
				fp_cv = fp_rs_v;
				pixel = row_off + (fp_rs_x >> 16);
				n = shiftRoundUp(fp_l_x - fp_rs_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					final int texel = tex_data[((fp_cv >> 16 << 6) + (fp_cu >> 16) & 0xFFF)];
					final int color = pix_data[texel];
					if (color != 0) {
						screen_pixels[pixel] = color;
					}
					++pixel;
				}
				fp_l_x += fp_dx1;
				fp_rs_x += fp_dx3;
				fp_l_u += 0;
				fp_l_v += 0;
				fp_rs_u += fp_du3;
				fp_rs_v += fp_dv3;
				row_off += 176;
				++line;
			}
		}
	}

	static final void drawTriangleOpaque(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int u_delta_col, final int v_delta_col) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int pixel = 0;
		int fp_rs_x = 0;
		int fp_re_x = 0;
		int fp_l_x = 0;
		int fp_rs_u = 0;
		int fp_l_u = 0;
		int fp_re_u = 0;
		int fp_rs_v = 0;
		int fp_l_v = 0;
		int fp_re_v = 0;
		int row_off = 0;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		int fp_dx1 = 0;
		int fp_dx2 = 0;
		int fp_dx3 = 0;
		int fp_du1 = 0;
		int fp_du2 = 0;
		int fp_du3 = 0;
		int fp_dv1 = 0;
		int fp_dv2 = 0;
		int fp_dv3 = 0;
		row_off = vec_0.sy * 176;
		fp_l_x = (vec_0.sx << 16);
		fp_rs_x = (vec_1.sx << 16);
		fp_re_x = (vec_0.sx << 16);
		fp_l_u = (vec_0.u << 16);
		fp_rs_u = (vec_1.u << 16);
		fp_re_u = (vec_0.u << 16);
		fp_l_v = (vec_0.v << 16);
		fp_rs_v = (vec_1.v << 16);
		fp_re_v = (vec_0.v << 16);
		fp_dx1 = (vec_2.sx - vec_0.sx) * ReciprocalTable[vec_2.sy - vec_0.sy];
		fp_dx2 = (vec_1.sx - vec_0.sx) * ReciprocalTable[vec_1.sy - vec_0.sy];
		fp_dx3 = (vec_2.sx - vec_1.sx) * ReciprocalTable[vec_2.sy - vec_1.sy];
		fp_du1 = (vec_2.u - vec_0.u) * ReciprocalTable[vec_2.sy - vec_0.sy];
		fp_du2 = (vec_1.u - vec_0.u) * ReciprocalTable[vec_1.sy - vec_0.sy];
		fp_du3 = (vec_2.u - vec_1.u) * ReciprocalTable[vec_2.sy - vec_1.sy];
		fp_dv1 = (vec_2.v - vec_0.v) * ReciprocalTable[vec_2.sy - vec_0.sy];
		fp_dv2 = (vec_1.v - vec_0.v) * ReciprocalTable[vec_1.sy - vec_0.sy];
		fp_dv3 = (vec_2.v - vec_1.v) * ReciprocalTable[vec_2.sy - vec_1.sy];
		int n = 0;
		int fp_cu = 0;
		int fp_cv = 0;
		int line;
		if (fp_dx1 < fp_dx2) {
			for (line = vec_0.sy; line <= vec_1.sy; ++line) {
				fp_cu = fp_l_u;
				fp_cv = fp_l_v;
				pixel = row_off + (fp_l_x >> 16);
				n = shiftRoundUp(fp_re_x - fp_l_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					screen_pixels[pixel++] = pix_data[tex_data[((fp_cv >> 16 << 7) + (fp_cu >> 16) & 0x3FFF)]];
				}
				fp_l_x += fp_dx1;
				fp_re_x += fp_dx2;
				fp_l_u += fp_du1;
				fp_l_v += fp_dv1;
				fp_re_u += 0;
				fp_re_v += 0;
				row_off += 176;
			}
		} else {
			for (line = vec_0.sy; line <= vec_1.sy; ++line) {
				fp_cu = fp_re_u;
				fp_cv = fp_re_v;
				pixel = row_off + (fp_re_x >> 16);
				n = shiftRoundUp(fp_l_x - fp_re_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					screen_pixels[pixel++] = pix_data[tex_data[((fp_cv >> 16 << 7) + (fp_cu >> 16) & 0x3FFF)]];
				}
				fp_l_x += fp_dx1;
				fp_re_x += fp_dx2;
				fp_l_u += 0;
				fp_l_v += 0;
				fp_re_u += fp_du2;
				fp_re_v += fp_dv2;
				row_off += 176;
			}
		}
		if (fp_dx1 + fp_l_x < fp_dx3 + fp_rs_x) {
			while (line < vec_2.sy) {
				fp_cu = fp_l_u;
				fp_cv = fp_l_v;
				pixel = row_off + (fp_l_x >> 16);
				n = shiftRoundUp(fp_rs_x - fp_l_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					screen_pixels[pixel++] = pix_data[tex_data[((fp_cv >> 16 << 7) + (fp_cu >> 16) & 0x3FFF)]];
				}
				fp_l_x += fp_dx1;
				fp_rs_x += fp_dx3;
				fp_l_u += fp_du1;
				fp_l_v += fp_dv1;
				fp_rs_u += 0;
				fp_rs_v += 0;
				row_off += 176;
				++line;
			}
		} else {
			while (line < vec_2.sy) {
				fp_cu = fp_rs_u;
				fp_cv = fp_rs_v;
				pixel = row_off + (fp_rs_x >> 16);
				n = shiftRoundUp(fp_l_x - fp_rs_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					screen_pixels[pixel++] = pix_data[tex_data[((fp_cv >> 16 << 7) + (fp_cu >> 16) & 0x3FFF)]];
				}
				fp_l_x += fp_dx1;
				fp_rs_x += fp_dx3;
				fp_l_u += 0;
				fp_l_v += 0;
				fp_rs_u += fp_du3;
				fp_rs_v += fp_dv3;
				row_off += 176;
				++line;
			}
		}
	}

	public static final void projectTriangleSorted(Vec3 vec_0, Vec3 vec_1, Vec3 vec_2) {
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		final int[] luminanceToColourTable = GameCanvas.reciprocal18;
		vec_0.sx = (short) ((5767168L + vec_0.x * 11534336L / vec_0.z) >> 16);
		vec_0.sy = (short) ((4980736L - vec_0.y * 11534336L / vec_0.z) >> 16);
		vec_1.sx = (short) ((5767168L + vec_1.x * 11534336L / vec_1.z) >> 16);
		vec_1.sy = (short) ((4980736L - vec_1.y * 11534336L / vec_1.z) >> 16);
		vec_2.sx = (short) ((5767168L + vec_2.x * 11534336L / vec_2.z) >> 16);
		vec_2.sy = (short) ((4980736L - vec_2.y * 11534336L / vec_2.z) >> 16);
		if (vec_0.sy > vec_1.sy) {
			final Vec3 temp = vec_0;
			vec_0 = vec_1;
			vec_1 = temp;
		}
		if (vec_0.sy > vec_2.sy) {
			final Vec3 temp = vec_0;
			vec_0 = vec_2;
			vec_2 = temp;
		}
		if (vec_1.sy > vec_2.sy) {
			final Vec3 temp = vec_1;
			vec_1 = vec_2;
			vec_2 = temp;
		}
		int luminance = vec_0.z >> 16;
		if (luminance < 0) {
			luminance = -luminanceToColourTable[-luminance];
			vec_0.shade = luminance;
		} else {
			luminance = luminanceToColourTable[luminance];
			vec_0.shade = luminance;
		}
		vec_0.uLit = vec_0.u * vec_0.shade;
		vec_0.vLit = vec_0.v * vec_0.shade;
		luminance = vec_1.z >> 16;
		if (luminance < 0) {
			luminance = -luminanceToColourTable[-luminance];
			vec_1.shade = luminance;
		} else {
			luminance = luminanceToColourTable[luminance];
			vec_1.shade = luminance;
		}
		vec_1.uLit = vec_1.u * vec_1.shade;
		vec_1.vLit = vec_1.v * vec_1.shade;
		luminance = vec_2.z >> 16;
		if (luminance < 0) {
			luminance = -luminanceToColourTable[-luminance];
			vec_2.shade = luminance;
		} else {
			luminance = luminanceToColourTable[luminance];
			vec_2.shade = luminance;
		}
		vec_2.uLit = vec_2.u * vec_2.shade;
		vec_2.vLit = vec_2.v * vec_2.shade;
		final int fp_dx2 = (vec_1.sy - vec_0.sy) * ReciprocalTable[vec_2.sy - vec_0.sy];
		int wDiff = vec_0.sx + (int) (((long) (vec_2.sx - vec_0.sx) * fp_dx2) >> 16) - vec_1.sx;
		int dqdxCorrection;
		int dudxCorrection;
		int dvdxCorrection;
		if (wDiff < 0) {
			wDiff = ReciprocalTable[-wDiff];
			dudxCorrection = -(int) ((long) ((vec_0.uLit + (int) (((long) (vec_2.uLit - vec_0.uLit) * fp_dx2) >> 16))
					- vec_1.uLit) * wDiff >> 12);
			dvdxCorrection = -(int) ((long) ((vec_0.vLit + (int) (((long) (vec_2.vLit - vec_0.vLit) * fp_dx2) >> 16))
					- vec_1.vLit) * wDiff >> 12);
			dqdxCorrection = -(int) ((long) ((vec_0.shade + (int) (((long) (vec_2.shade - vec_0.shade) * fp_dx2) >> 16))
					- vec_1.shade) * wDiff >> 12);
		} else {
			wDiff = ReciprocalTable[wDiff];
			dudxCorrection = (int) ((long) ((vec_0.uLit + (int) (((long) (vec_2.uLit - vec_0.uLit) * fp_dx2) >> 16))
					- vec_1.uLit) * wDiff >> 12);
			dvdxCorrection = (int) ((long) ((vec_0.vLit + (int) (((long) (vec_2.vLit - vec_0.vLit) * fp_dx2) >> 16))
					- vec_1.vLit) * wDiff >> 12);
			dqdxCorrection = (int) ((long) ((vec_0.shade + (int) (((long) (vec_2.shade - vec_0.shade) * fp_dx2) >> 16))
					- vec_1.shade) * wDiff >> 12);
		}
		if ((vec_2.sx - vec_0.sx) * luminanceToColourTable[vec_2.sy - vec_0.sy] < (vec_1.sx - vec_0.sx) * luminanceToColourTable[vec_1.sy - vec_0.sy]) {
			drawSpansLeftShaded(vec_0, vec_1, vec_2, dudxCorrection, dvdxCorrection, dqdxCorrection);
		} else {
			drawSpansRightShaded(vec_0, vec_1, vec_2, dudxCorrection, dvdxCorrection, dqdxCorrection);
		}
		if ((vec_2.sx - vec_0.sx) * luminanceToColourTable[vec_2.sy - vec_0.sy] > (vec_2.sx - vec_1.sx) * luminanceToColourTable[vec_2.sy - vec_1.sy]) {
			drawSpansLowerShaded(vec_0, vec_1, vec_2, dudxCorrection, dvdxCorrection, dqdxCorrection);
		} else {
			drawSpansUpperShaded(vec_0, vec_1, vec_2, dudxCorrection, dvdxCorrection, dqdxCorrection);
		}
	}

	static final void projectTriangleAffine(Vec3 vec_0, Vec3 vec_1, Vec3 vec_2) {
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		vec_0.sx = (short) ((5767168L + vec_0.x * 11534336L / vec_0.z) >> 16);
		vec_0.sy = (short) ((4980736L - vec_0.y * 11534336L / vec_0.z) >> 16);
		vec_1.sx = (short) ((5767168L + vec_1.x * 11534336L / vec_1.z) >> 16);
		vec_1.sy = (short) ((4980736L - vec_1.y * 11534336L / vec_1.z) >> 16);
		vec_2.sx = (short) ((5767168L + vec_2.x * 11534336L / vec_2.z) >> 16);
		vec_2.sy = (short) ((4980736L - vec_2.y * 11534336L / vec_2.z) >> 16);
		if (vec_0.sy > vec_1.sy) {
			final Vec3 temp = vec_0;
			vec_0 = vec_1;
			vec_1 = temp;
		}
		if (vec_0.sy > vec_2.sy) {
			final Vec3 temp = vec_0;
			vec_0 = vec_2;
			vec_2 = temp;
		}
		if (vec_1.sy > vec_2.sy) {
			final Vec3 temp = vec_1;
			vec_1 = vec_2;
			vec_2 = temp;
		}
		final int fp_dx2 = (vec_1.sy - vec_0.sy) * ReciprocalTable[vec_2.sy - vec_0.sy];
		final int wDiff = vec_0.sx + (((vec_2.sx - vec_0.sx) * fp_dx2) >> 16) - vec_1.sx;
		if (wDiff < 0) {
			drawTriangleKeyed(vec_0, vec_1, vec_2,
					-((vec_0.u + (((vec_2.u - vec_0.u) * fp_dx2) >> 16)) - vec_1.u) * ReciprocalTable[-wDiff],
					-((vec_0.v + (((vec_2.v - vec_0.v) * fp_dx2) >> 16)) - vec_1.v) * ReciprocalTable[-wDiff]);
		} else {
			drawTriangleKeyed(vec_0, vec_1, vec_2,
					((vec_0.u + (((vec_2.u - vec_0.u) * fp_dx2) >> 16)) - vec_1.u) * ReciprocalTable[wDiff],
					((vec_0.v + (((vec_2.v - vec_0.v) * fp_dx2) >> 16)) - vec_1.v) * ReciprocalTable[wDiff]);
		}
	}

	static final void projectTriangleSplit(Vec3 vec_0, Vec3 vec_1, Vec3 vec_2) {
		++TriangleRasterizer.triangleCount;
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		vec_0.sx = (short) ((5767168L + vec_0.x * 11534336L / vec_0.z) >> 16);
		vec_0.sy = (short) ((4980736L - vec_0.y * 11534336L / vec_0.z) >> 16);
		vec_1.sx = (short) ((5767168L + vec_1.x * 11534336L / vec_1.z) >> 16);
		vec_1.sy = (short) ((4980736L - vec_1.y * 11534336L / vec_1.z) >> 16);
		vec_2.sx = (short) ((5767168L + vec_2.x * 11534336L / vec_2.z) >> 16);
		vec_2.sy = (short) ((4980736L - vec_2.y * 11534336L / vec_2.z) >> 16);
		if (vec_0.sy > vec_1.sy) {
			final Vec3 temp = vec_0;
			vec_0 = vec_1;
			vec_1 = temp;
		}
		if (vec_0.sy > vec_2.sy) {
			final Vec3 temp = vec_0;
			vec_0 = vec_2;
			vec_2 = temp;
		}
		if (vec_1.sy > vec_2.sy) {
			final Vec3 temp = vec_1;
			vec_1 = vec_2;
			vec_2 = temp;
		}
		final int fp_dx2 = (vec_1.sy - vec_0.sy) * ReciprocalTable[vec_2.sy - vec_0.sy];
		final int wDiff = vec_0.sx + (((vec_2.sx - vec_0.sx) * fp_dx2) >> 16) - vec_1.sx;
		if (wDiff < 0) {
			drawTriangleOpaque(vec_0, vec_1, vec_2,
					-((vec_0.u + (((vec_2.u - vec_0.u) * fp_dx2) >> 16)) - vec_1.u) * ReciprocalTable[-wDiff],
					-((vec_0.v + (((vec_2.v - vec_0.v) * fp_dx2) >> 16)) - vec_1.v) * ReciprocalTable[-wDiff]);
		} else {
			drawTriangleOpaque(vec_0, vec_1, vec_2,
					((vec_0.u + (((vec_2.u - vec_0.u) * fp_dx2) >> 16)) - vec_1.u) * ReciprocalTable[wDiff],
					((vec_0.v + (((vec_2.v - vec_0.v) * fp_dx2) >> 16)) - vec_1.v) * ReciprocalTable[wDiff]);
		}
	}

	static final void fillOverlayRect(int[] entity, int[][] obj_params) {
		final int colour = entity[11];
		int gte_out_x = (int) ((long) (GameCanvas.cameraPos[0] - entity[0]) * MathUtil.sinTable[GameCanvas.cameraYaw]
				- (long) (GameCanvas.cameraPos[1] - entity[1]) * MathUtil.cosTable[GameCanvas.cameraYaw] >> 16);
		int gte_out_y = (int) ((long) (GameCanvas.cameraPos[0] - entity[0]) * MathUtil.cosTable[GameCanvas.cameraYaw]
				+ (long) (GameCanvas.cameraPos[1] - entity[1]) * MathUtil.sinTable[GameCanvas.cameraYaw] >> 16);
		final int gte_out_z = (int) ((long) (GameCanvas.cameraPos[2] - entity[2]) * MathUtil.sinTable[GameCanvas.cameraPitch]
				- (long) gte_out_y * MathUtil.cosTable[GameCanvas.cameraPitch] >> 16);
		if (gte_out_z <= 0) {
			return;
		}
		gte_out_y = (int) ((long) (GameCanvas.cameraPos[2] - entity[2]) * MathUtil.cosTable[GameCanvas.cameraPitch]
				+ (long) gte_out_y * MathUtil.sinTable[GameCanvas.cameraPitch] >> 16);
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int sx_0 = (short) (88L + gte_out_x * 176L / gte_out_z);
		final int sy_0 = (short) (76L - gte_out_y * 176L / gte_out_z);
		final int h = (entity[10] & 0xFF);
		final int w = (entity[10] & 0xFF);
		final int sx_2 = sx_0 - (w >> 1);
		final int sx_3 = sx_0 - (w >> 1) + w;
		int sy_2 = sy_0 - (h >> 1);
		int sy_3 = sy_0 - (h >> 1) + h;
		if (sx_2 > 88 + obj_params[4][2]) {
			return;
		}
		if (sy_2 > 76 + obj_params[2][2]) {
			return;
		}
		if (sx_3 < 88 - obj_params[3][2]) {
			return;
		}
		if (sy_3 < 76 - obj_params[1][2]) {
			return;
		}
		final int sx_2_clamp = (sx_2 <= 88 - obj_params[3][2]) ? (88 - obj_params[3][2]) : sx_2;
		sy_2 = ((sy_2 <= 76 - obj_params[1][2]) ? (76 - obj_params[1][2]) : sy_2);
		int sx_3_clamp = ((sx_3 >= 88 + obj_params[4][2]) ? (88 + obj_params[4][2] - 2) : sx_3);
		int sy_3_clamp = ((sy_3 >= 76 + obj_params[2][2]) ? (76 + obj_params[2][2] - 3) : sy_3);
		int num_lines = sy_3_clamp - sy_2;
		int pixel_count;
		// The row offset is advanced before each row is filled
		int screen_offset = sy_2 * 176 + sx_2_clamp;
		while (num_lines-- > 0) {
			screen_offset += 176;
			int pixel = screen_offset;
			for (pixel_count = sx_3_clamp - sx_2_clamp; pixel_count-- > 0;) {
				screen_pixels[pixel++] = colour;
			}
		}
	}

	static final void drawSpriteAlpha(int spriteType, int sprite_x, int sprite_y, int sprite_z, int[][] field_set_1) {
		final int[] screen_pixels = GameCanvas.screenPixels;
		final byte[] tex_data = GameCanvas.atlasSprites[spriteType];
		final int[] pix_data = GameCanvas.atlasPalette;
		final int[] ReciprocalTable = GameCanvas.reciprocal18;
		int depth_of_field = 0;
		int y_displacement = 0;
		final Vec3 vertex0 = new Vec3();
		final Vec3 vertex_sampleU = new Vec3();
		vertex0.viewX = sprite_x;
		vertex0.viewY = sprite_y;
		vertex0.viewZ = sprite_z;
		MathUtil.toCameraSpace(vertex0);
		if (vertex0.z <= 0) {
			return;
		}
		final short x_displacement = GameCanvas.atlasRegions[spriteType][2];
		y_displacement = GameCanvas.atlasRegions[spriteType][3];
		vertex_sampleU.x = vertex0.x + (GameCanvas.atlasRegions[spriteType][4] << 16);
		vertex_sampleU.y = vertex0.y + (GameCanvas.atlasRegions[spriteType][5] << 16);
		vertex_sampleU.z = vertex0.z;
		vertex0.sx = (short) (88L + vertex0.x * 176L / vertex0.z);
		vertex0.sy = (short) (76L - vertex0.y * 176L / vertex0.z);
		vertex_sampleU.sx = (short) (88L + vertex_sampleU.x * 176L / vertex0.z);
		vertex_sampleU.sy = (short) (76L - vertex_sampleU.y * 176L / vertex0.z);
		int x_step = 0;
		int y_step = 0;
		final int sprite_h = Math.abs(vertex0.sy - vertex_sampleU.sy << 1);
		final int sprite_w = Math.abs(vertex0.sx - vertex_sampleU.sx << 1);
		if (24640 <= sprite_w || 24640 <= sprite_h) {
			return;
		}
		final int columns = x_displacement * ReciprocalTable[sprite_w];
		final int rows = y_displacement * ReciprocalTable[sprite_h];
		int sx_2 = vertex_sampleU.sx - sprite_w;
		int sy_2 = vertex0.sy - (sprite_h >> 1);
		int sx_3 = sx_2 + sprite_w;
		int sy_3 = sy_2 + sprite_h;
		if (sx_2 > 88 + field_set_1[4][2]) {
			return;
		}
		if (sy_2 > 76 + field_set_1[2][2]) {
			return;
		}
		if (sx_3 < 88 - field_set_1[3][2]) {
			return;
		}
		if (sy_3 < 76 - field_set_1[1][2]) {
			return;
		}
		if (sx_2 <= 88 - field_set_1[3][2]) {
			depth_of_field = columns * (88 - field_set_1[3][2] - sx_2);
			sx_2 = 88 - field_set_1[3][2];
		}
		if (sy_2 <= 76 - field_set_1[1][2]) {
			x_step = rows * (76 - field_set_1[1][2] - sy_2);
			sy_2 = 76 - field_set_1[1][2];
		}
		if (sx_3 >= 88 + field_set_1[4][2]) {
			sx_3 = 88 + field_set_1[4][2] - 2;
		}
		if (sy_3 >= 76 + field_set_1[2][2]) {
			sy_3 = 76 + field_set_1[2][2] - 3;
		}
		int pixel = 0;
		int screen_y_steps = x_step;
		int pixel_count = 0;
		pixel = sy_2 * 176 + sx_2;
		for (pixel_count = sy_3 - sy_2, screen_y_steps = x_step; pixel_count-- > 0; screen_y_steps += rows) {
			pixel += 176;
			int screen_x = pixel;
			// Texel index in 14.18 fixed point: source row start plus the clipped column offset
			for (int screen_x_steps = depth_of_field + ((screen_y_steps >> 18) * x_displacement << 18),
					pixel_count2 = sx_3 - sx_2; pixel_count2-- > 0; screen_x_steps += columns) {
				final int entry = pix_data[tex_data[screen_x_steps >> 18]];
				++screen_x;
				if (entry != 0) {
					final int FBpix = screen_pixels[screen_x];
					// 50% blend with the framebuffer
					screen_pixels[screen_x] = (((FBpix & 0xFF0000) + (entry & 0xFF0000) >> 17 << 16)
							+ ((FBpix & 0xFF00) + (entry & 0xFF00) >> 9 << 8) + ((FBpix & 0xFF) + (entry & 0xFF) >> 1));
				}
			}
		}
	}

	private static final void drawSpansLeftShaded(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int dudxCorrection, final int dvdxCorrection, final int dqdxCorrection) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int fp_x = 0;
		int fp_u = 0;
		int fp_v = 0;
		int fp_y = 0;
		int luminance = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] luminanceToColourTable = GameCanvas.reciprocal18;
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		final int long_y_diff = ReciprocalTable[vec_2.sy - vec_0.sy];
		final int short_y_diff = ReciprocalTable[vec_1.sy - vec_0.sy];
		for (int line = vec_0.sy; line < vec_1.sy; ++line) {
			fp_x = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * long_y_diff) >> 16);
			fp_u = vec_0.uLit + (int) ((long) (vec_2.uLit - vec_0.uLit) * ((line - vec_0.sy) * long_y_diff) >> 16);
			fp_v = vec_0.vLit + (int) ((long) (vec_2.vLit - vec_0.vLit) * ((line - vec_0.sy) * long_y_diff) >> 16);
			fp_y = vec_0.shade + (int) ((long) (vec_2.shade - vec_0.shade) * ((line - vec_0.sy) * long_y_diff) >> 16);
			luminance = vec_0.shade + (int) ((long) (vec_1.shade - vec_0.shade) * ((line - vec_0.sy) * short_y_diff)
					>> 16);
			final int pixel = line * 176 + fp_x;
			int pixel_count = vec_0.sx + (int) ((long) (vec_1.sx - vec_0.sx) * ((line - vec_0.sy) * short_y_diff) >> 16)
					- fp_x;
			sampleU = fp_u * luminanceToColourTable[fp_y];
			sampleV = fp_v * luminanceToColourTable[fp_y];
			int screen_x_steps = pixel;
			// Perspective-correct in 16-pixel runs, linear in between
			while (pixel_count >= 16) {
				fp_u += dudxCorrection;
				fp_v += dvdxCorrection;
				fp_y += dqdxCorrection;
				fp_u_end = fp_u * luminanceToColourTable[fp_y];
				fp_v_end = fp_v * luminanceToColourTable[fp_y];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int screen_y_steps = 16;
				while (screen_y_steps-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			if (pixel_count > 0) {
				final int b2_u = vec_0.uLit + (int) ((long) (vec_1.uLit - vec_0.uLit) * ((line - vec_0.sy) * short_y_diff)
						>> 16);
				final int b2_v = vec_0.vLit + (int) ((long) (vec_1.vLit - vec_0.vLit) * ((line - vec_0.sy) * short_y_diff)
						>> 16);
				final int pixel_count2 = luminance;
				final int lum_end = luminanceToColourTable[pixel_count2];
				fp_u_end = (int) ((long) ((b2_u * lum_end) - sampleU) * ReciprocalTable[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((b2_v * lum_end) - sampleV) * ReciprocalTable[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}

	private static final void drawSpansRightShaded(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int dudxCorrection, final int dvdxCorrection, final int dqdxCorrection) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int fp_x = 0;
		int fp_u = 0;
		int fp_v = 0;
		int fp_y = 0;
		int luminance = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] luminanceToColourTable = GameCanvas.reciprocal18;
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		final int short_y_diff = ReciprocalTable[vec_1.sy - vec_0.sy];
		final int long_y_diff = ReciprocalTable[vec_2.sy - vec_0.sy];
		for (int line = vec_0.sy; line < vec_1.sy; ++line) {
			fp_x = vec_0.sx + (int) ((long) (vec_1.sx - vec_0.sx) * ((line - vec_0.sy) * short_y_diff) >> 16);
			fp_u = vec_0.uLit + (int) ((long) (vec_1.uLit - vec_0.uLit) * ((line - vec_0.sy) * short_y_diff) >> 16);
			fp_v = vec_0.vLit + (int) ((long) (vec_1.vLit - vec_0.vLit) * ((line - vec_0.sy) * short_y_diff) >> 16);
			fp_y = vec_0.shade + (int) ((long) (vec_1.shade - vec_0.shade) * ((line - vec_0.sy) * short_y_diff) >> 16);
			luminance = vec_0.shade + (int) ((long) (vec_2.shade - vec_0.shade) * ((line - vec_0.sy) * long_y_diff)
					>> 16);
			final int pixel = line * 176 + fp_x;
			int pixel_count = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * long_y_diff) >> 16)
					- fp_x;
			sampleU = fp_u * luminanceToColourTable[fp_y];
			sampleV = fp_v * luminanceToColourTable[fp_y];
			int screen_x_steps = pixel;
			while (pixel_count >= 16) {
				fp_u += dudxCorrection;
				fp_v += dvdxCorrection;
				fp_y += dqdxCorrection;
				fp_u_end = fp_u * luminanceToColourTable[fp_y];
				fp_v_end = fp_v * luminanceToColourTable[fp_y];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int screen_y_steps = 16;
				while (screen_y_steps-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			if (pixel_count > 0) {
				final int b2_u = vec_0.uLit + (int) ((long) (vec_2.uLit - vec_0.uLit) * ((line - vec_0.sy) * long_y_diff)
						>> 16);
				final int b2_v = vec_0.vLit + (int) ((long) (vec_2.vLit - vec_0.vLit) * ((line - vec_0.sy) * long_y_diff)
						>> 16);
				final int pixel_count2 = luminance;
				final int lum_end = luminanceToColourTable[pixel_count2];
				fp_u_end = (int) ((long) ((b2_u * lum_end) - sampleU) * ReciprocalTable[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((b2_v * lum_end) - sampleV) * ReciprocalTable[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}

	private static final void drawSpansLowerShaded(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int dudxCorrection, final int dvdxCorrection, final int dqdxCorrection) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int fp_x = 0;
		int fp_u = 0;
		int fp_v = 0;
		int fp_y = 0;
		int luminance = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] luminanceToColourTable = GameCanvas.reciprocal18;
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		final int long_y_diff = ReciprocalTable[vec_2.sy - vec_0.sy];
		final int short_y_diff = ReciprocalTable[vec_2.sy - vec_1.sy];
		for (int line = vec_1.sy; line < vec_2.sy; ++line) {
			fp_x = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * long_y_diff) >> 16);
			fp_u = vec_0.uLit + (int) ((long) (vec_2.uLit - vec_0.uLit) * ((line - vec_0.sy) * long_y_diff) >> 16);
			fp_v = vec_0.vLit + (int) ((long) (vec_2.vLit - vec_0.vLit) * ((line - vec_0.sy) * long_y_diff) >> 16);
			fp_y = vec_0.shade + (int) ((long) (vec_2.shade - vec_0.shade) * ((line - vec_0.sy) * long_y_diff) >> 16);
			luminance = vec_1.shade + (int) ((long) (vec_2.shade - vec_1.shade) * ((line - vec_1.sy) * short_y_diff)
					>> 16);
			final int pixel = line * 176 + fp_x;
			int pixel_count = vec_1.sx + (int) ((long) (vec_2.sx - vec_1.sx) * ((line - vec_1.sy) * short_y_diff) >> 16)
					- fp_x;
			sampleU = fp_u * luminanceToColourTable[fp_y];
			sampleV = fp_v * luminanceToColourTable[fp_y];
			int screen_x_steps = pixel;
			while (pixel_count >= 16) {
				fp_u += dudxCorrection;
				fp_v += dvdxCorrection;
				fp_y += dqdxCorrection;
				fp_u_end = fp_u * luminanceToColourTable[fp_y];
				fp_v_end = fp_v * luminanceToColourTable[fp_y];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int screen_y_steps = 16;
				while (screen_y_steps-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			if (pixel_count > 0) {
				final int b2_u = vec_1.uLit + (int) ((long) (vec_2.uLit - vec_1.uLit) * ((line - vec_1.sy) * short_y_diff)
						>> 16);
				final int b2_v = vec_1.vLit + (int) ((long) (vec_2.vLit - vec_1.vLit) * ((line - vec_1.sy) * short_y_diff)
						>> 16);
				final int pixel_count2 = luminance;
				final int lum_end = luminanceToColourTable[pixel_count2];
				fp_u_end = (int) ((long) ((b2_u * lum_end) - sampleU) * ReciprocalTable[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((b2_v * lum_end) - sampleV) * ReciprocalTable[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}

	private static final void drawSpansUpperShaded(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int dudxCorrection, final int dvdxCorrection, final int dqdxCorrection) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int fp_x = 0;
		int fp_u = 0;
		int fp_v = 0;
		int fp_y = 0;
		int luminance = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] luminanceToColourTable = GameCanvas.reciprocal18;
		final int[] ReciprocalTable = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		final int short_y_diff = ReciprocalTable[vec_2.sy - vec_1.sy];
		final int long_y_diff = ReciprocalTable[vec_2.sy - vec_0.sy];
		for (int line = vec_1.sy; line < vec_2.sy; ++line) {
			fp_x = vec_1.sx + (int) ((long) (vec_2.sx - vec_1.sx) * ((line - vec_1.sy) * short_y_diff) >> 16);
			fp_u = vec_1.uLit + (int) ((long) (vec_2.uLit - vec_1.uLit) * ((line - vec_1.sy) * short_y_diff) >> 16);
			fp_v = vec_1.vLit + (int) ((long) (vec_2.vLit - vec_1.vLit) * ((line - vec_1.sy) * short_y_diff) >> 16);
			fp_y = vec_1.shade + (int) ((long) (vec_2.shade - vec_1.shade) * ((line - vec_1.sy) * short_y_diff) >> 16);
			luminance = vec_0.shade + (int) ((long) (vec_2.shade - vec_0.shade) * ((line - vec_0.sy) * long_y_diff)
					>> 16);
			final int pixel = line * 176 + fp_x;
			int pixel_count = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * long_y_diff) >> 16)
					- fp_x;
			sampleU = fp_u * luminanceToColourTable[fp_y];
			sampleV = fp_v * luminanceToColourTable[fp_y];
			int screen_x_steps = pixel;
			while (pixel_count >= 16) {
				fp_u += dudxCorrection;
				fp_v += dvdxCorrection;
				fp_y += dqdxCorrection;
				fp_u_end = fp_u * luminanceToColourTable[fp_y];
				fp_v_end = fp_v * luminanceToColourTable[fp_y];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int screen_y_steps = 16;
				while (screen_y_steps-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			if (pixel_count > 0) {
				final int b2_u = vec_0.uLit + (int) ((long) (vec_2.uLit - vec_0.uLit) * ((line - vec_0.sy) * long_y_diff)
						>> 16);
				final int b2_v = vec_0.vLit + (int) ((long) (vec_2.vLit - vec_0.vLit) * ((line - vec_0.sy) * long_y_diff)
						>> 16);
				final int pixel_count2 = luminance;
				final int lum_end = luminanceToColourTable[pixel_count2];
				fp_u_end = (int) ((long) ((b2_u * lum_end) - sampleU) * ReciprocalTable[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((b2_v * lum_end) - sampleV) * ReciprocalTable[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[screen_x_steps++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}
}
