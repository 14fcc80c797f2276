/**
 * Rasterizes textured triangles, flat-coloured squares and alpha-blended sprites into the shared
 * GameCanvas.screenPixels buffer, which is addressed as rows of 176 ints. Each projectTriangle*
 * entry point projects three camera-space vertices to screen coordinates centred at (88, 76),
 * writes sx and sy back into the Vec3 objects, sorts its local references so vec_0 is topmost, and
 * hands them to routines that fill the top half (vec_0 to vec_1) and the bottom half (vec_1 to
 * vec_2) separately. The affine paths give drawTriangleKeyed or drawTriangleOpaque one constant
 * per-pixel u/v step. The perspective path also stores invZ, uOverZ and vOverZ on each vertex and
 * picks a top and a bottom span routine according to the side the long edge vec_0→vec_2 lies on.
 * Textures, palettes, brightness and the reciprocal tables are read from GameCanvas at call time,
 * so the current texture must be selected before a triangle call.
 */
public final class TriangleRasterizer {
	/**
	 * Incremented once per projectTriangleOpaque call; no other method in this class reads or
	 * writes it.
	 */
	static int triangleCount;
	static short shortFlag = 0;

	// Converts a 16.16 fixed-point value to an integer, rounding up
	private static final int shiftRoundUp(final int value) {
		// Shifting right and then left by 16 clears the fraction bits and gives the floor; if that
		// is below the value, a fraction was present and one is added. Example: 0x18000 (1.5)
		// floors to 0x10000, which is smaller, so the result is 2. 0x20000 returns exactly 2.
		// -0x8000 (-0.5) floors to -0x10000 and returns 0, so a span whose edges cross yields a
		// count of zero or less and the pixel loops draw nothing.
		return (value >> 16 << 16 < value) ? (value >> 16) + 1 : value >> 16;
	}

	/**
	 * Affine texture fill for a triangle whose vertices are already ordered by ascending sy.
	 * Palette value 0 is skipped, so it acts as transparent. u_delta_col and v_delta_col are 16.16
	 * texture steps per screen pixel and stay constant for the whole triangle; only the starting
	 * u/v of each row is stepped down an edge. Edge 1 is the long edge vec_0→vec_2, edge 2 is
	 * vec_0→vec_1 and edge 3 is vec_1→vec_2.
	 */
	static final void drawTriangleKeyed(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int u_delta_col, final int v_delta_col) {
		// The texture is treated as 64 texels wide (row index shifted by 6), and the index is
		// masked with 0xFFF, so lookups wrap within 64×64.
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
		final int[] recip16 = GameCanvas.reciprocal16;
		int fp_dx1 = 0;
		int fp_dx2 = 0;
		int fp_dx3 = 0;
		int fp_du1 = 0;
		int fp_du2 = 0;
		int fp_du3 = 0;
		int fp_dv1 = 0;
		int fp_dv2 = 0;
		int fp_dv3 = 0;
		// row_off is the buffer index of column 0 on the current row; it advances by the 176-int
		// row stride after each row.
		row_off = vec_0.sy * 176;
		// Both top-half edges start at vec_0, while the fp_rs_* values start at vec_1 for the
		// bottom half. All positions here are 16.16 fixed point.
		fp_l_x = (vec_0.sx << 16);
		fp_rs_x = (vec_1.sx << 16);
		fp_re_x = (vec_0.sx << 16);
		fp_l_u = (vec_0.u << 16);
		fp_rs_u = (vec_1.u << 16);
		fp_re_u = (vec_0.u << 16);
		fp_l_v = (vec_0.v << 16);
		fp_rs_v = (vec_1.v << 16);
		fp_re_v = (vec_0.v << 16);
		// Each slope multiplies an edge's x, u or v difference by the reciprocal-table entry for
		// that edge's row count, giving a 16.16 change per row. The vertices must already be
		// sorted by sy, because a reversed pair would produce a negative table index.
		fp_dx1 = (vec_2.sx - vec_0.sx) * recip16[vec_2.sy - vec_0.sy];
		fp_dx2 = (vec_1.sx - vec_0.sx) * recip16[vec_1.sy - vec_0.sy];
		fp_dx3 = (vec_2.sx - vec_1.sx) * recip16[vec_2.sy - vec_1.sy];
		fp_du1 = (vec_2.u - vec_0.u) * recip16[vec_2.sy - vec_0.sy];
		fp_du2 = (vec_1.u - vec_0.u) * recip16[vec_1.sy - vec_0.sy];
		fp_du3 = (vec_2.u - vec_1.u) * recip16[vec_2.sy - vec_1.sy];
		fp_dv1 = (vec_2.v - vec_0.v) * recip16[vec_2.sy - vec_0.sy];
		fp_dv2 = (vec_1.v - vec_0.v) * recip16[vec_1.sy - vec_0.sy];
		fp_dv3 = (vec_2.v - vec_1.v) * recip16[vec_2.sy - vec_1.sy];
		int n = 0;
		int fp_cu = 0;
		int fp_cv = 0;
		int line;
		// The long edge and the vec_0→vec_1 edge share their start point, so the edge with the
		// smaller x slope lies on the left. If fp_dx1 < fp_dx2, spans run rightwards from the long
		// edge and take their starting u/v from it; otherwise they start on the vec_0→vec_1 edge.
		if (fp_dx1 < fp_dx2) {
			// The top half includes row vec_1.sy, and the bottom loops continue from the row after
			// it.
			for (line = vec_0.sy; line <= vec_1.sy; ++line) {
				fp_cu = fp_l_u;
				fp_cv = fp_l_v;
				pixel = row_off + (fp_l_x >> 16);
				// The span length is the ceiling of the edge separation. When the edges meet or
				// cross, it is zero or negative and no pixel is written.
				n = shiftRoundUp(fp_re_x - fp_l_x);
				while (--n >= 0) {
					// Both coordinates are stepped before sampling, so the first pixel of a row
					// reads one step past the edge's u/v.
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					// Because + binds tighter than &, the mask wraps the combined index of v row
					// times 64 plus u column. Example: u = 5.0 and v = 3.0 give 3*64 + 5 = 197.
					final int texel = tex_data[((fp_cv >> 16 << 6) + (fp_cu >> 16) & 0xFFF)];
					final int color = pix_data[texel];
					// A palette value of 0 leaves the framebuffer pixel unchanged.
					if (color != 0) {
						screen_pixels[pixel] = color;
					}
					++pixel;
				}
				// Only the left edge's u/v advance per row. The right edge needs x alone, because
				// u/v across the row come from the constant column deltas.
				fp_l_x += fp_dx1;
				fp_re_x += fp_dx2;
				fp_l_u += fp_du1;
				fp_l_v += fp_dv1;
				row_off += 176;
			}
		} else {
			for (line = vec_0.sy; line <= vec_1.sy; ++line) {
				// Here the short edge is on the left, so each row starts at fp_re_x with the short
				// edge's u/v and runs to the long edge.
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
				fp_re_u += fp_du2;
				fp_re_v += fp_dv2;
				row_off += 176;
			}
		}
		// Compares where the long edge and the vec_1→vec_2 edge will lie one row ahead to decide
		// which is on the left for the bottom half. fp_l_x already carries its top-loop value at
		// this point, while fp_rs_x still holds vec_1.sx.
		if (fp_dx1 + fp_l_x < fp_dx3 + fp_rs_x) {
			// line continues from the top loop's exit value, vec_1.sy + 1, and stops before
			// vec_2.sy, so row vec_2.sy is not drawn.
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
				row_off += 176;
				++line;
			}
		} else {
			while (line < vec_2.sy) {
				// The vec_1→vec_2 edge is on the left here; its u/v start at vec_1 and advance by
				// fp_du3 and fp_dv3 per row.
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
				fp_rs_u += fp_du3;
				fp_rs_v += fp_dv3;
				row_off += 176;
				++line;
			}
		}
	}

	/**
	 * Uses the same edge walking and half split as drawTriangleKeyed, but for a 128-texel-wide
	 * texture (row shift 7, mask 0x3FFF, wrapping within 128×128). Every sampled palette value is
	 * written, including 0.
	 */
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
		final int[] recip16 = GameCanvas.reciprocal16;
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
		fp_dx1 = (vec_2.sx - vec_0.sx) * recip16[vec_2.sy - vec_0.sy];
		fp_dx2 = (vec_1.sx - vec_0.sx) * recip16[vec_1.sy - vec_0.sy];
		fp_dx3 = (vec_2.sx - vec_1.sx) * recip16[vec_2.sy - vec_1.sy];
		fp_du1 = (vec_2.u - vec_0.u) * recip16[vec_2.sy - vec_0.sy];
		fp_du2 = (vec_1.u - vec_0.u) * recip16[vec_1.sy - vec_0.sy];
		fp_du3 = (vec_2.u - vec_1.u) * recip16[vec_2.sy - vec_1.sy];
		fp_dv1 = (vec_2.v - vec_0.v) * recip16[vec_2.sy - vec_0.sy];
		fp_dv2 = (vec_1.v - vec_0.v) * recip16[vec_1.sy - vec_0.sy];
		fp_dv3 = (vec_2.v - vec_1.v) * recip16[vec_2.sy - vec_1.sy];
		int n = 0;
		int fp_cu = 0;
		int fp_cv = 0;
		int line;
		// The choice of left edge matches drawTriangleKeyed: the smaller slope from vec_0 is on
		// the left.
		if (fp_dx1 < fp_dx2) {
			for (line = vec_0.sy; line <= vec_1.sy; ++line) {
				fp_cu = fp_l_u;
				fp_cv = fp_l_v;
				pixel = row_off + (fp_l_x >> 16);
				n = shiftRoundUp(fp_re_x - fp_l_x);
				while (--n >= 0) {
					fp_cv += v_delta_col;
					fp_cu += u_delta_col;
					// Sampling, palette lookup and the write happen in one statement with no
					// transparency test. Example: u = 5.0 and v = 3.0 give index 3*128 + 5 = 389.
					screen_pixels[pixel++] = pix_data[tex_data[((fp_cv >> 16 << 7) + (fp_cu >> 16) & 0x3FFF)]];
				}
				fp_l_x += fp_dx1;
				fp_re_x += fp_dx2;
				fp_l_u += fp_du1;
				fp_l_v += fp_dv1;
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
				fp_re_u += fp_du2;
				fp_re_v += fp_dv2;
				row_off += 176;
			}
		}
		// The same next-row comparison as in the keyed path selects the left edge for the bottom
		// half.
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
				fp_rs_u += fp_du3;
				fp_rs_v += fp_dv3;
				row_off += 176;
				++line;
			}
		}
	}

	/**
	 * Perspective-correct entry point. After projecting and sorting, it stores 1/z, u/z and v/z on
	 * each vertex and derives constant 16-pixel steps for those three values across a span. It
	 * then draws the top and bottom halves with the span routines that match the long edge's side.
	 */
	public static final void projectTrianglePerspective(Vec3 vec_0, Vec3 vec_1, Vec3 vec_2) {
		final int[] recip16 = GameCanvas.reciprocal16;
		final int[] recip18 = GameCanvas.reciprocal18;
		// 5767168 is 88 << 16, 11534336 is 176 << 16 and 4980736 is 76 << 16, so sx = 88 + 176·x/z
		// and sy = 76 − 176·y/z. This is the projection drawParticleSquare writes with 88L, 176L
		// and 76L, and screen y grows downward. A zero z throws ArithmeticException from the long
		// division.
		vec_0.sx = (short) ((5767168L + vec_0.x * 11534336L / vec_0.z) >> 16);
		vec_0.sy = (short) ((4980736L - vec_0.y * 11534336L / vec_0.z) >> 16);
		vec_1.sx = (short) ((5767168L + vec_1.x * 11534336L / vec_1.z) >> 16);
		vec_1.sy = (short) ((4980736L - vec_1.y * 11534336L / vec_1.z) >> 16);
		vec_2.sx = (short) ((5767168L + vec_2.x * 11534336L / vec_2.z) >> 16);
		vec_2.sy = (short) ((4980736L - vec_2.y * 11534336L / vec_2.z) >> 16);
		// Three compare-and-swaps sort the local references by sy so that vec_0 is the top vertex
		// and vec_2 the bottom one. The Vec3 objects themselves are not reordered; only their
		// fields are written.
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
		// The integer part of z (z >> 16) indexes recip18. A negative depth looks up its magnitude
		// and negates the result. The span routines later use invZ itself as a recip18 index, so
		// it has to fall within that table.
		int depth = vec_0.z >> 16;
		if (depth < 0) {
			depth = -recip18[-depth];
			vec_0.invZ = depth;
		} else {
			depth = recip18[depth];
			vec_0.invZ = depth;
		}
		// u/z and v/z vary linearly in screen space, which lets the span routines interpolate them
		// and divide back by 1/z per sample.
		vec_0.uOverZ = vec_0.u * vec_0.invZ;
		vec_0.vOverZ = vec_0.v * vec_0.invZ;
		depth = vec_1.z >> 16;
		if (depth < 0) {
			depth = -recip18[-depth];
			vec_1.invZ = depth;
		} else {
			depth = recip18[depth];
			vec_1.invZ = depth;
		}
		vec_1.uOverZ = vec_1.u * vec_1.invZ;
		vec_1.vOverZ = vec_1.v * vec_1.invZ;
		depth = vec_2.z >> 16;
		if (depth < 0) {
			depth = -recip18[-depth];
			vec_2.invZ = depth;
		} else {
			depth = recip18[depth];
			vec_2.invZ = depth;
		}
		vec_2.uOverZ = vec_2.u * vec_2.invZ;
		vec_2.vOverZ = vec_2.v * vec_2.invZ;
		// midT is the row distance to vec_1 times the long edge's reciprocal entry, a 16.16
		// fraction used to find the long edge's x and its u/z, v/z and 1/z on vec_1's row.
		final int midT = (vec_1.sy - vec_0.sy) * recip16[vec_2.sy - vec_0.sy];
		// This is the signed width of the widest row: long-edge x minus vec_1.sx. Example: with
		// midT at one half, vec_0.sx = 40, vec_2.sx = 80 and vec_1.sx = 100 give 40 + 20 − 100 =
		// −40, so the long edge is on the left.
		int midWidth = vec_0.sx + (int) (((long) (vec_2.sx - vec_0.sx) * midT) >> 16) - vec_1.sx;
		int invZStep16;
		int uOverZStep16;
		int vOverZStep16;
		// Each gradient is the long-edge value minus vec_1's value on that row, times the
		// reciprocal of |midWidth|. Negating it when midWidth < 0 makes every step point left to
		// right in both cases. Shifting by 12 instead of 16 leaves the per-pixel step multiplied
		// by 16, so it matches one 16-pixel run in the span routines.
		if (midWidth < 0) {
			midWidth = recip16[-midWidth];
			uOverZStep16 = -(int) ((long) ((vec_0.uOverZ + (int) (((long) (vec_2.uOverZ - vec_0.uOverZ) * midT) >> 16))
					- vec_1.uOverZ) * midWidth >> 12);
			vOverZStep16 = -(int) ((long) ((vec_0.vOverZ + (int) (((long) (vec_2.vOverZ - vec_0.vOverZ) * midT) >> 16))
					- vec_1.vOverZ) * midWidth >> 12);
			invZStep16 = -(int) ((long) ((vec_0.invZ + (int) (((long) (vec_2.invZ - vec_0.invZ) * midT) >> 16))
					- vec_1.invZ) * midWidth >> 12);
		} else {
			midWidth = recip16[midWidth];
			uOverZStep16 = (int) ((long) ((vec_0.uOverZ + (int) (((long) (vec_2.uOverZ - vec_0.uOverZ) * midT) >> 16))
					- vec_1.uOverZ) * midWidth >> 12);
			vOverZStep16 = (int) ((long) ((vec_0.vOverZ + (int) (((long) (vec_2.vOverZ - vec_0.vOverZ) * midT) >> 16))
					- vec_1.vOverZ) * midWidth >> 12);
			invZStep16 = (int) ((long) ((vec_0.invZ + (int) (((long) (vec_2.invZ - vec_0.invZ) * midT) >> 16))
					- vec_1.invZ) * midWidth >> 12);
		}
		// In the top half, the long edge and vec_0→vec_1 start together, so the smaller slope lies
		// on the left. recip18 is used here only for the comparison, and both sides share its
		// scale.
		if ((vec_2.sx - vec_0.sx) * recip18[vec_2.sy - vec_0.sy] < (vec_1.sx - vec_0.sx) * recip18[vec_1.sy - vec_0.sy]) {
			drawTopSpansLongLeft(vec_0, vec_1, vec_2, uOverZStep16, vOverZStep16, invZStep16);
		} else {
			drawTopSpansLongRight(vec_0, vec_1, vec_2, uOverZStep16, vOverZStep16, invZStep16);
		}
		// In the bottom half, the long edge and vec_1→vec_2 meet at vec_2, so the larger slope
		// lies on the left.
		if ((vec_2.sx - vec_0.sx) * recip18[vec_2.sy - vec_0.sy] > (vec_2.sx - vec_1.sx) * recip18[vec_2.sy - vec_1.sy]) {
			drawBottomSpansLongLeft(vec_0, vec_1, vec_2, uOverZStep16, vOverZStep16, invZStep16);
		} else {
			drawBottomSpansLongRight(vec_0, vec_1, vec_2, uOverZStep16, vOverZStep16, invZStep16);
		}
	}

	/**
	 * Affine entry point for drawTriangleKeyed. It projects and sorts like
	 * projectTrianglePerspective, then derives a single per-pixel u/v step from the widest row.
	 */
	static final void projectTriangleKeyed(Vec3 vec_0, Vec3 vec_1, Vec3 vec_2) {
		final int[] recip16 = GameCanvas.reciprocal16;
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
		// Uses the same midT and midWidth construction as the perspective path, but in int
		// arithmetic and on raw u/v rather than u/z and v/z.
		final int midT = (vec_1.sy - vec_0.sy) * recip16[vec_2.sy - vec_0.sy];
		final int midWidth = vec_0.sx + (((vec_2.sx - vec_0.sx) * midT) >> 16) - vec_1.sx;
		// The delta is the long edge's u at vec_1's row minus vec_1.u, times the reciprocal of
		// |midWidth|. It is negated when the long edge is on the left, so it always steps
		// rightwards. Example: a long-edge u of 30, vec_1.u of 10 and midWidth of 20 spread 20
		// texels across 20 pixels.
		if (midWidth < 0) {
			drawTriangleKeyed(vec_0, vec_1, vec_2,
					-((vec_0.u + (((vec_2.u - vec_0.u) * midT) >> 16)) - vec_1.u) * recip16[-midWidth],
					-((vec_0.v + (((vec_2.v - vec_0.v) * midT) >> 16)) - vec_1.v) * recip16[-midWidth]);
		} else {
			drawTriangleKeyed(vec_0, vec_1, vec_2,
					((vec_0.u + (((vec_2.u - vec_0.u) * midT) >> 16)) - vec_1.u) * recip16[midWidth],
					((vec_0.v + (((vec_2.v - vec_0.v) * midT) >> 16)) - vec_1.v) * recip16[midWidth]);
		}
	}

	/**
	 * Uses the same projection and step derivation as projectTriangleKeyed but draws with
	 * drawTriangleOpaque. It is the only method that increments triangleCount.
	 */
	static final void projectTriangleOpaque(Vec3 vec_0, Vec3 vec_1, Vec3 vec_2) {
		++TriangleRasterizer.triangleCount;
		final int[] recip16 = GameCanvas.reciprocal16;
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
		final int midT = (vec_1.sy - vec_0.sy) * recip16[vec_2.sy - vec_0.sy];
		final int midWidth = vec_0.sx + (((vec_2.sx - vec_0.sx) * midT) >> 16) - vec_1.sx;
		if (midWidth < 0) {
			drawTriangleOpaque(vec_0, vec_1, vec_2,
					-((vec_0.u + (((vec_2.u - vec_0.u) * midT) >> 16)) - vec_1.u) * recip16[-midWidth],
					-((vec_0.v + (((vec_2.v - vec_0.v) * midT) >> 16)) - vec_1.v) * recip16[-midWidth]);
		} else {
			drawTriangleOpaque(vec_0, vec_1, vec_2,
					((vec_0.u + (((vec_2.u - vec_0.u) * midT) >> 16)) - vec_1.u) * recip16[midWidth],
					((vec_0.v + (((vec_2.v - vec_0.v) * midT) >> 16)) - vec_1.v) * recip16[midWidth]);
		}
	}

	/**
	 * Draws a filled square in one solid colour for one slot. slot[0..2] is a world position, the
	 * low byte of slot[10] is the side length in pixels and slot[11] is the colour. Each
	 * clipPlanes[k][2] is used as a half-extent around the screen centre (88, 76): index 1 bounds
	 * the top, 2 the bottom, 3 the left and 4 the right.
	 */
	static final void drawParticleSquare(int[] slot, int[][] clipPlanes) {
		final int colour = slot[11];
		// Rotates the offset from the point to the camera about the yaw angle using the sin/cos
		// tables, with long products shifted back by 16; the pitch rotation follows.
		int camX = (int) ((long) (GameCanvas.cameraPos[0] - slot[0]) * MathUtil.cosTable[GameCanvas.cameraYaw]
				- (long) (GameCanvas.cameraPos[1] - slot[1]) * MathUtil.sinTable[GameCanvas.cameraYaw] >> 16);
		int camY = (int) ((long) (GameCanvas.cameraPos[0] - slot[0]) * MathUtil.sinTable[GameCanvas.cameraYaw]
				+ (long) (GameCanvas.cameraPos[1] - slot[1]) * MathUtil.cosTable[GameCanvas.cameraYaw] >> 16);
		// camZ is computed from the yaw-rotated camY before camY is overwritten with its
		// pitch-rotated value. Reversing these two assignments would feed the new camY into camZ.
		final int camZ = (int) ((long) (GameCanvas.cameraPos[2] - slot[2]) * MathUtil.cosTable[GameCanvas.cameraPitch]
				- (long) camY * MathUtil.sinTable[GameCanvas.cameraPitch] >> 16);
		// Points at or behind the camera plane are dropped. This also keeps the divisions below
		// nonzero.
		if (camZ <= 0) {
			return;
		}
		camY = (int) ((long) (GameCanvas.cameraPos[2] - slot[2]) * MathUtil.sinTable[GameCanvas.cameraPitch]
				+ (long) camY * MathUtil.cosTable[GameCanvas.cameraPitch] >> 16);
		final int[] screen_pixels = GameCanvas.screenPixels;
		// Uses the same 176-scale projection about (88, 76) as the triangle paths. Example: camX =
		// 50 and camZ = 176 give sx_0 = 138.
		final int sx_0 = (short) (88L + camX * 176L / camZ);
		final int sy_0 = (short) (76L - camY * 176L / camZ);
		final int h = (slot[10] & 0xFF);
		final int w = (slot[10] & 0xFF);
		// Example: a size byte of 10 with sx_0 = 100 gives columns 95 to 105.
		final int sx_2 = sx_0 - (w >> 1);
		final int sx_3 = sx_0 - (w >> 1) + w;
		int sy_2 = sy_0 - (h >> 1);
		int sy_3 = sy_0 - (h >> 1) + h;
		// Each of these four tests rejects the square when it lies wholly past one clip edge.
		if (sx_2 > 88 + clipPlanes[4][2]) {
			return;
		}
		if (sy_2 > 76 + clipPlanes[2][2]) {
			return;
		}
		if (sx_3 < 88 - clipPlanes[3][2]) {
			return;
		}
		if (sy_3 < 76 - clipPlanes[1][2]) {
			return;
		}
		// The left and top edges clamp to the clip boundary, while the right and bottom edges
		// clamp to 2 and 3 pixels inside it.
		final int sx_2_clamp = (sx_2 <= 88 - clipPlanes[3][2]) ? (88 - clipPlanes[3][2]) : sx_2;
		sy_2 = ((sy_2 <= 76 - clipPlanes[1][2]) ? (76 - clipPlanes[1][2]) : sy_2);
		int sx_3_clamp = ((sx_3 >= 88 + clipPlanes[4][2]) ? (88 + clipPlanes[4][2] - 2) : sx_3);
		int sy_3_clamp = ((sy_3 >= 76 + clipPlanes[2][2]) ? (76 + clipPlanes[2][2] - 3) : sy_3);
		int num_lines = sy_3_clamp - sy_2;
		int pixel_count;
		// The row offset is advanced before each row is filled
		int screen_offset = sy_2 * 176 + sx_2_clamp;
		// The first filled row is therefore sy_2 + 1 and the last is sy_3_clamp. A height or width
		// of zero or less fills nothing.
		while (num_lines-- > 0) {
			screen_offset += 176;
			int pixel = screen_offset;
			for (pixel_count = sx_3_clamp - sx_2_clamp; pixel_count-- > 0;) {
				screen_pixels[pixel++] = colour;
			}
		}
	}

	/**
	 * Draws an atlas sprite as a screen-aligned rectangle at a world position, scaled with
	 * distance and blended 50/50 with the framebuffer. atlasRegions[spriteType] supplies the width
	 * [2], the height [3] and a corner offset [4], [5] that is added in camera space. Sprite bytes
	 * index atlasPalette, and palette value 0 is skipped.
	 */
	static final void drawSpriteAlpha(int spriteType, int sprite_x, int sprite_y, int sprite_z, int[][] clipPlanes) {
		final int[] screen_pixels = GameCanvas.screenPixels;
		final byte[] tex_data = GameCanvas.atlasSprites[spriteType];
		final int[] pix_data = GameCanvas.atlasPalette;
		final int[] recip18 = GameCanvas.reciprocal18;
		int uStart = 0;
		int texHeight = 0;
		// Two Vec3 objects are allocated on every call.
		final Vec3 centre = new Vec3();
		final Vec3 corner = new Vec3();
		centre.worldX = sprite_x;
		centre.worldY = sprite_y;
		centre.worldZ = sprite_z;
		// If centre.z is at or below zero after the MathUtil.toCameraSpace call, nothing is drawn.
		MathUtil.toCameraSpace(centre);
		if (centre.z <= 0) {
			return;
		}
		final short texWidth = GameCanvas.atlasRegions[spriteType][2];
		texHeight = GameCanvas.atlasRegions[spriteType][3];
		corner.x = centre.x + (GameCanvas.atlasRegions[spriteType][4] << 16);
		corner.y = centre.y + (GameCanvas.atlasRegions[spriteType][5] << 16);
		centre.sx = (short) (88L + centre.x * 176L / centre.z);
		centre.sy = (short) (76L - centre.y * 176L / centre.z);
		// The corner is projected with the centre's z, so it lies on the same depth plane and the
		// rectangle stays screen-aligned.
		corner.sx = (short) (88L + corner.x * 176L / centre.z);
		corner.sy = (short) (76L - corner.y * 176L / centre.z);
		int vStart = 0;
		// Because − binds tighter than <<, each extent is twice the centre-to-corner distance in
		// pixels. Example: centre.sy = 60 and corner.sy = 50 give sprite_h = 20.
		final int sprite_h = Math.abs(centre.sy - corner.sy << 1);
		final int sprite_w = Math.abs(centre.sx - corner.sx << 1);
		// Both extents are later used as recip18 indices, so sprites too large for the table are
		// skipped.
		if (recip18.length <= sprite_w || recip18.length <= sprite_h) {
			return;
		}
		// uStep and vStep are texel advances per screen pixel, in the scale that the texel loop
		// shifts down by 18.
		final int uStep = texWidth * recip18[sprite_w];
		final int vStep = texHeight * recip18[sprite_h];
		// Columns run from corner.sx − sprite_w up to corner.sx, and rows are centred on
		// centre.sy.
		int sx_2 = corner.sx - sprite_w;
		int sy_2 = centre.sy - (sprite_h >> 1);
		int sx_3 = sx_2 + sprite_w;
		int sy_3 = sy_2 + sprite_h;
		if (sx_2 > 88 + clipPlanes[4][2]) {
			return;
		}
		if (sy_2 > 76 + clipPlanes[2][2]) {
			return;
		}
		if (sx_3 < 88 - clipPlanes[3][2]) {
			return;
		}
		if (sy_3 < 76 - clipPlanes[1][2]) {
			return;
		}
		// Clipping the left or top edge advances the starting u or v by one step per clipped
		// pixel, so the visible part still samples the matching texels. Example: 3 clipped columns
		// give uStart = 3 * uStep.
		if (sx_2 <= 88 - clipPlanes[3][2]) {
			uStart = uStep * (88 - clipPlanes[3][2] - sx_2);
			sx_2 = 88 - clipPlanes[3][2];
		}
		if (sy_2 <= 76 - clipPlanes[1][2]) {
			vStart = vStep * (76 - clipPlanes[1][2] - sy_2);
			sy_2 = 76 - clipPlanes[1][2];
		}
		// The right and bottom edges are pulled 2 and 3 pixels inside the clip extent, as in
		// drawParticleSquare.
		if (sx_3 >= 88 + clipPlanes[4][2]) {
			sx_3 = 88 + clipPlanes[4][2] - 2;
		}
		if (sy_3 >= 76 + clipPlanes[2][2]) {
			sy_3 = 76 + clipPlanes[2][2] - 3;
		}
		int pixel = 0;
		int vPos = vStart;
		int rowsLeft = 0;
		pixel = sy_2 * 176 + sx_2;
		// pixel moves down one row before each row is drawn, and dst is incremented before each
		// write. The first write therefore lands one row and one column past (sx_2, sy_2).
		for (rowsLeft = sy_3 - sy_2, vPos = vStart; rowsLeft-- > 0; vPos += vStep) {
			pixel += 176;
			int dst = pixel;
			// Texel index in 14.18 fixed point: source row start plus the clipped column offset
			for (int texel = uStart + ((vPos >> 18) * texWidth << 18),
					colsLeft = sx_3 - sx_2; colsLeft-- > 0; texel += uStep) {
				// There is no wrap mask, so the index stays within the sprite's bytes only while u
				// and v remain inside texWidth and texHeight.
				final int colour = pix_data[tex_data[texel >> 18]];
				++dst;
				if (colour != 0) {
					// Each channel is summed in place and halved. For red, >> 17 << 16 both halves
					// the sum and realigns it, dropping the bit that spills below. Example:
					// framebuffer red 0x20 and sprite red 0x40 sum to 0x600000, and >> 17 gives
					// 0x30, stored as 0x300000.
					final int FBpix = screen_pixels[dst];
					// 50% blend with the framebuffer
					screen_pixels[dst] = (((FBpix & 0xFF0000) + (colour & 0xFF0000) >> 17 << 16)
							+ ((FBpix & 0xFF00) + (colour & 0xFF00) >> 9 << 8) + ((FBpix & 0xFF) + (colour & 0xFF) >> 1));
				}
			}
		}
	}

	/**
	 * Fills rows vec_0.sy up to, but not including, vec_1.sy with perspective-correct,
	 * brightness-scaled texels when the long edge vec_0→vec_2 is on the left. Each row's start
	 * values are recomputed from the row offset instead of being accumulated, so rounding does not
	 * build up from row to row. The 16-pixel steps come from projectTrianglePerspective and are
	 * constant for the whole triangle.
	 */
	private static final void drawTopSpansLongLeft(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int uOverZStep16, final int vOverZStep16, final int invZStep16) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int xStart = 0;
		int uOverZ = 0;
		int vOverZ = 0;
		int invZ = 0;
		int invZEnd = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] recip18 = GameCanvas.reciprocal18;
		final int[] recip16 = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		// Multiplying the row offset by these entries gives the row's 16.16 fraction along each
		// edge.
		final int longEdgeRecip = recip16[vec_2.sy - vec_0.sy];
		final int shortEdgeRecip = recip16[vec_1.sy - vec_0.sy];
		for (int line = vec_0.sy; line < vec_1.sy; ++line) {
			xStart = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			uOverZ = vec_0.uOverZ + (int) ((long) (vec_2.uOverZ - vec_0.uOverZ) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			vOverZ = vec_0.vOverZ + (int) ((long) (vec_2.vOverZ - vec_0.vOverZ) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			invZ = vec_0.invZ + (int) ((long) (vec_2.invZ - vec_0.invZ) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			// invZEnd is 1/z at the right end of the row, on the short edge. It is used only for
			// the final partial run.
			invZEnd = vec_0.invZ + (int) ((long) (vec_1.invZ - vec_0.invZ) * ((line - vec_0.sy) * shortEdgeRecip)
					>> 16);
			final int pixel = line * 176 + xStart;
			// The span width is the short-edge x minus the long-edge x; a width of zero or less
			// draws nothing.
			int pixel_count = vec_0.sx + (int) ((long) (vec_1.sx - vec_0.sx) * ((line - vec_0.sy) * shortEdgeRecip) >> 16)
					- xStart;
			// Dividing u/z by 1/z through recip18[invZ] recovers u in the 18-bit fraction scale
			// that the sampler shifts out.
			sampleU = uOverZ * recip18[invZ];
			sampleV = vOverZ * recip18[invZ];
			int dst = pixel;
			// Perspective-correct in 16-pixel runs, linear in between
			while (pixel_count >= 16) {
				uOverZ += uOverZStep16;
				vOverZ += vOverZStep16;
				invZ += invZStep16;
				// These are the exact u and v at the end of this run. The per-pixel step is one
				// sixteenth of the change, taken by >> 4.
				fp_u_end = uOverZ * recip18[invZ];
				fp_v_end = vOverZ * recip18[invZ];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int run = 16;
				while (run-- > 0) {
					// This is the same 64×64 wrapped lookup as in drawTriangleKeyed, but with 18
					// fraction bits.
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					// Each channel is scaled by brightness / 256. Example: red 200 with brightness
					// 128 gives 100, and brightness 256 leaves colours unchanged.
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				// Snapping to the exact run-end values keeps rounding in the per-pixel step from
				// carrying into the next run.
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			// The last 1 to 15 pixels use the exact u/z, v/z and 1/z at the span's end on the
			// short edge, spread linearly over the remaining count through recip16.
			if (pixel_count > 0) {
				final int uOverZEnd = vec_0.uOverZ + (int) ((long) (vec_1.uOverZ - vec_0.uOverZ) * ((line - vec_0.sy) * shortEdgeRecip)
						>> 16);
				final int vOverZEnd = vec_0.vOverZ + (int) ((long) (vec_1.vOverZ - vec_0.vOverZ) * ((line - vec_0.sy) * shortEdgeRecip)
						>> 16);
				final int pixel_count2 = invZEnd;
				final int zEnd = recip18[pixel_count2];
				fp_u_end = (int) ((long) ((uOverZEnd * zEnd) - sampleU) * recip16[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((vOverZEnd * zEnd) - sampleV) * recip16[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}

	/**
	 * Mirror of drawTopSpansLongLeft for a long edge on the right. Rows start on the short edge
	 * vec_0→vec_1 and end on the long edge, and the remainder run takes its end values from the
	 * long edge.
	 */
	private static final void drawTopSpansLongRight(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int uOverZStep16, final int vOverZStep16, final int invZStep16) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int xStart = 0;
		int uOverZ = 0;
		int vOverZ = 0;
		int invZ = 0;
		int invZEnd = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] recip18 = GameCanvas.reciprocal18;
		final int[] recip16 = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		final int shortEdgeRecip = recip16[vec_1.sy - vec_0.sy];
		final int longEdgeRecip = recip16[vec_2.sy - vec_0.sy];
		for (int line = vec_0.sy; line < vec_1.sy; ++line) {
			xStart = vec_0.sx + (int) ((long) (vec_1.sx - vec_0.sx) * ((line - vec_0.sy) * shortEdgeRecip) >> 16);
			uOverZ = vec_0.uOverZ + (int) ((long) (vec_1.uOverZ - vec_0.uOverZ) * ((line - vec_0.sy) * shortEdgeRecip) >> 16);
			vOverZ = vec_0.vOverZ + (int) ((long) (vec_1.vOverZ - vec_0.vOverZ) * ((line - vec_0.sy) * shortEdgeRecip) >> 16);
			invZ = vec_0.invZ + (int) ((long) (vec_1.invZ - vec_0.invZ) * ((line - vec_0.sy) * shortEdgeRecip) >> 16);
			invZEnd = vec_0.invZ + (int) ((long) (vec_2.invZ - vec_0.invZ) * ((line - vec_0.sy) * longEdgeRecip)
					>> 16);
			final int pixel = line * 176 + xStart;
			int pixel_count = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * longEdgeRecip) >> 16)
					- xStart;
			sampleU = uOverZ * recip18[invZ];
			sampleV = vOverZ * recip18[invZ];
			int dst = pixel;
			while (pixel_count >= 16) {
				uOverZ += uOverZStep16;
				vOverZ += vOverZStep16;
				invZ += invZStep16;
				fp_u_end = uOverZ * recip18[invZ];
				fp_v_end = vOverZ * recip18[invZ];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int run = 16;
				while (run-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			if (pixel_count > 0) {
				final int uOverZEnd = vec_0.uOverZ + (int) ((long) (vec_2.uOverZ - vec_0.uOverZ) * ((line - vec_0.sy) * longEdgeRecip)
						>> 16);
				final int vOverZEnd = vec_0.vOverZ + (int) ((long) (vec_2.vOverZ - vec_0.vOverZ) * ((line - vec_0.sy) * longEdgeRecip)
						>> 16);
				final int pixel_count2 = invZEnd;
				final int zEnd = recip18[pixel_count2];
				fp_u_end = (int) ((long) ((uOverZEnd * zEnd) - sampleU) * recip16[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((vOverZEnd * zEnd) - sampleV) * recip16[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}

	/**
	 * Bottom half, covering rows vec_1.sy up to but not including vec_2.sy, so no row is shared
	 * with the top-half routines. Rows start on the long edge, positioned by their offset from
	 * vec_0, and end on vec_1→vec_2, positioned by their offset from vec_1.
	 */
	private static final void drawBottomSpansLongLeft(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int uOverZStep16, final int vOverZStep16, final int invZStep16) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int xStart = 0;
		int uOverZ = 0;
		int vOverZ = 0;
		int invZ = 0;
		int invZEnd = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] recip18 = GameCanvas.reciprocal18;
		final int[] recip16 = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		final int longEdgeRecip = recip16[vec_2.sy - vec_0.sy];
		// The short edge here is vec_1→vec_2, so its reciprocal uses that pair's row count.
		final int shortEdgeRecip = recip16[vec_2.sy - vec_1.sy];
		for (int line = vec_1.sy; line < vec_2.sy; ++line) {
			xStart = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			uOverZ = vec_0.uOverZ + (int) ((long) (vec_2.uOverZ - vec_0.uOverZ) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			vOverZ = vec_0.vOverZ + (int) ((long) (vec_2.vOverZ - vec_0.vOverZ) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			invZ = vec_0.invZ + (int) ((long) (vec_2.invZ - vec_0.invZ) * ((line - vec_0.sy) * longEdgeRecip) >> 16);
			invZEnd = vec_1.invZ + (int) ((long) (vec_2.invZ - vec_1.invZ) * ((line - vec_1.sy) * shortEdgeRecip)
					>> 16);
			final int pixel = line * 176 + xStart;
			int pixel_count = vec_1.sx + (int) ((long) (vec_2.sx - vec_1.sx) * ((line - vec_1.sy) * shortEdgeRecip) >> 16)
					- xStart;
			sampleU = uOverZ * recip18[invZ];
			sampleV = vOverZ * recip18[invZ];
			int dst = pixel;
			while (pixel_count >= 16) {
				uOverZ += uOverZStep16;
				vOverZ += vOverZStep16;
				invZ += invZStep16;
				fp_u_end = uOverZ * recip18[invZ];
				fp_v_end = vOverZ * recip18[invZ];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int run = 16;
				while (run-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			if (pixel_count > 0) {
				final int uOverZEnd = vec_1.uOverZ + (int) ((long) (vec_2.uOverZ - vec_1.uOverZ) * ((line - vec_1.sy) * shortEdgeRecip)
						>> 16);
				final int vOverZEnd = vec_1.vOverZ + (int) ((long) (vec_2.vOverZ - vec_1.vOverZ) * ((line - vec_1.sy) * shortEdgeRecip)
						>> 16);
				final int pixel_count2 = invZEnd;
				final int zEnd = recip18[pixel_count2];
				fp_u_end = (int) ((long) ((uOverZEnd * zEnd) - sampleU) * recip16[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((vOverZEnd * zEnd) - sampleV) * recip16[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}

	/**
	 * Bottom half with the long edge on the right. Rows start on vec_1→vec_2 at their offset from
	 * vec_1 and end on the long edge at their offset from vec_0, whose u/z, v/z and 1/z also feed
	 * the remainder run.
	 */
	private static final void drawBottomSpansLongRight(final Vec3 vec_0, final Vec3 vec_1, final Vec3 vec_2,
			final int uOverZStep16, final int vOverZStep16, final int invZStep16) {
		final byte[] tex_data = GameCanvas.textures[GameCanvas.currentTexture];
		final int[] pix_data = GameCanvas.texturePalettes[GameCanvas.currentTexture];
		int xStart = 0;
		int uOverZ = 0;
		int vOverZ = 0;
		int invZ = 0;
		int invZEnd = 0;
		int sampleV = 0;
		int sampleU = 0;
		int fp_x_end = 0;
		int fp_u_end = 0;
		int fp_v_end = 0;
		int fp_q_end = 0;
		final int[] recip18 = GameCanvas.reciprocal18;
		final int[] recip16 = GameCanvas.reciprocal16;
		final int[] screen_pixels = GameCanvas.screenPixels;
		final int illumination = GameCanvas.brightness;
		final int shortEdgeRecip = recip16[vec_2.sy - vec_1.sy];
		final int longEdgeRecip = recip16[vec_2.sy - vec_0.sy];
		for (int line = vec_1.sy; line < vec_2.sy; ++line) {
			xStart = vec_1.sx + (int) ((long) (vec_2.sx - vec_1.sx) * ((line - vec_1.sy) * shortEdgeRecip) >> 16);
			uOverZ = vec_1.uOverZ + (int) ((long) (vec_2.uOverZ - vec_1.uOverZ) * ((line - vec_1.sy) * shortEdgeRecip) >> 16);
			vOverZ = vec_1.vOverZ + (int) ((long) (vec_2.vOverZ - vec_1.vOverZ) * ((line - vec_1.sy) * shortEdgeRecip) >> 16);
			invZ = vec_1.invZ + (int) ((long) (vec_2.invZ - vec_1.invZ) * ((line - vec_1.sy) * shortEdgeRecip) >> 16);
			invZEnd = vec_0.invZ + (int) ((long) (vec_2.invZ - vec_0.invZ) * ((line - vec_0.sy) * longEdgeRecip)
					>> 16);
			final int pixel = line * 176 + xStart;
			// The width is the long-edge x minus the short-edge x, so a row where the edges meet
			// or cross draws nothing.
			int pixel_count = vec_0.sx + (int) ((long) (vec_2.sx - vec_0.sx) * ((line - vec_0.sy) * longEdgeRecip) >> 16)
					- xStart;
			sampleU = uOverZ * recip18[invZ];
			sampleV = vOverZ * recip18[invZ];
			int dst = pixel;
			while (pixel_count >= 16) {
				uOverZ += uOverZStep16;
				vOverZ += vOverZStep16;
				invZ += invZStep16;
				fp_u_end = uOverZ * recip18[invZ];
				fp_v_end = vOverZ * recip18[invZ];
				fp_x_end = fp_u_end - sampleU >> 4;
				fp_q_end = fp_v_end - sampleV >> 4;
				int run = 16;
				while (run-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_x_end;
					sampleV += fp_q_end;
				}
				pixel_count -= 16;
				sampleU = fp_u_end;
				sampleV = fp_v_end;
			}
			if (pixel_count > 0) {
				final int uOverZEnd = vec_0.uOverZ + (int) ((long) (vec_2.uOverZ - vec_0.uOverZ) * ((line - vec_0.sy) * longEdgeRecip)
						>> 16);
				final int vOverZEnd = vec_0.vOverZ + (int) ((long) (vec_2.vOverZ - vec_0.vOverZ) * ((line - vec_0.sy) * longEdgeRecip)
						>> 16);
				final int pixel_count2 = invZEnd;
				final int zEnd = recip18[pixel_count2];
				fp_u_end = (int) ((long) ((uOverZEnd * zEnd) - sampleU) * recip16[pixel_count] >> 16);
				fp_q_end = (int) ((long) ((vOverZEnd * zEnd) - sampleV) * recip16[pixel_count] >> 16);
				while (pixel_count-- > 0) {
					final int colour = pix_data[tex_data[(sampleV >> 18 << 6) + (sampleU >> 18) & 0xFFF]];
					int R = colour >> 16 & 0xFF;
					int G = colour >> 8 & 0xFF;
					int B = colour & 0xFF;
					R = R * illumination >> 8;
					G = G * illumination >> 8;
					B = B * illumination >> 8;
					screen_pixels[dst++] = (R << 16) + (G << 8) + B;
					sampleU += fp_u_end;
					sampleV += fp_q_end;
				}
			}
		}
	}
}
