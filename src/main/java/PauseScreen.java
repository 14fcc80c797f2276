import javax.microedition.lcdui.Graphics;

// The terminal's game (screen 25, item t55), run while GameCanvas2.terminalGameOn is set and the level stands still:
// a wall of blocks, a paddle moved with 4/6 and a ball served with 5. ballsLeft, wall (the wall number)
// and points; the opener sets them and buildWall() builds each wall.
public class PauseScreen {
    static int wall;
    static byte ballsLeft;
    static int points;
    static byte[] blocks;
    static int blocksLeft;
    static int paddleX;
    static int ballX;
    static int ballY;
    static int speedX;
    static int speedY;
    static boolean served;

    // Room for the wall: 6 rows of 8 blocks.
    static final void init() {
        blocks = new byte[48];
    }

    // Build wall number wall (3 rows, one more each wall, at most 6) and put the ball on the paddle.
    static final void buildWall() {
        // Wall 0 has 3 rows; wall 3 and later have 6.
        int rows = wall + 3;
        if (rows > 6) {
            rows = 6;
        }
        blocksLeft = 0;
        for (int i = 0; i < 48; i++) {
            if (i < rows * 8) {
                blocks[i] = 1;
                blocksLeft++;
            } else {
                blocks[i] = 0;
            }
        }
        // Centres the 30-wide paddle on the 176-wide screen: (176 - 30) / 2 = 73.
        paddleX = 73;
        served = false;
    }

    // One frame: move the ball, bounce it off the walls, the paddle and the blocks.
    static final void update() {
        if (!served) {
            // 73 + 13 = 86, so the 4-wide ball's centre 88 matches the paddle's.
            ballX = paddleX + 13;
            ballY = 170;
            return;
        }
        ballX += speedX;
        ballY += speedY;
        if (ballX < 0) {
            ballX = 0;
            speedX = -speedX;
        }
        // 172 = 176 less the ball's width.
        if (ballX > 172) {
            ballX = 172;
            speedX = -speedX;
        }
        if (ballY < 34) {
            ballY = 34;
            speedY = -speedY;
        }
        // The paddle top is at 174, so a ball 4 tall bounces when its top is at 170..173 while
        // moving down.
        if (speedY > 0 && ballY >= 170 && ballY < 174 && ballX + 4 > paddleX && ballX < paddleX + 30) {
            speedY = -speedY;
            // The offset of the ball's centre from the paddle's sets the angle, -4 at the left
            // edge to 4 at the right: ballX = paddleX + 29 gives 4.
            speedX = (ballX + 2 - paddleX - 15) / 4;
        }
        if (ballY + 2 >= 50) {
            // Rows are 10 high and columns 22 wide, taken at the ball's centre. The row < 6 test
            // runs first, so the index never passes 47.
            int row = (ballY + 2 - 50) / 10;
            int index = row * 8 + (ballX + 2) / 22;
            if (row < 6 && blocks[index] != 0) {
                blocks[index] = 0;
                speedY = -speedY;
                points += 10;
                if (--blocksLeft == 0) {
                    wall++;
                    // buildWall clears served, so the ball goes back on the paddle.
                    buildWall();
                }
            }
        }
        if (ballY > 184) {
            ballsLeft--;
            served = false;
        }
    }

    // 5: serve the ball while balls are left.
    static final void serve() {
        if (!served && ballsLeft > 0) {
            served = true;
            ballX = paddleX + 13;
            ballY = 170;
            speedX = 2;
            speedY = -4;
        }
    }

    // 4/6: move the paddle.
    static final void movePaddle(boolean left) {
        paddleX += left ? -6 : 6;
        if (paddleX < 0) {
            paddleX = 0;
        }
        // 146 = 176 less the paddle's width.
        if (paddleX > 146) {
            paddleX = 146;
        }
    }

    static final void paint(Graphics g) {
        BitmapFont font = GameCanvas2.font;
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        g.setColor(0xBE3A);
        g.fillRect(0, 33, 176, 1);
        g.fillRect(0, 184, 176, 1);
        for (int i = 0; i < 48; i++) {
            if (blocks[i] != 0) {
                g.setColor((i >> 3 & 1) == 0 ? 0xFF00 : 0xBE3A);
                g.fillRect((i & 7) * 22 + 1, 50 + (i >> 3) * 10, 20, 8);
            }
        }
        g.setColor(0xFFFFFF);
        g.fillRect(paddleX, 174, 30, 4);
        if (ballsLeft > 0) {
            g.fillRect(ballX, ballY, 4, 4);
        }
        String balls = "" + ballsLeft;
        // Draws the text vertically centred in the 33-pixel strip above the top line.
        font.drawStringAt(g, "" + points, 2, 34 - font.computeLineHeight() >> 1, 20);
        font.drawStringAt(g, balls, 174 - font.stringWidth(balls), 34 - font.computeLineHeight() >> 1, 20);
    }
}
