import javax.microedition.lcdui.Graphics;

class BattleController {

    private static final int MAX_EFFECTS_ROW  = 100;

    //ROW EFFECTS
    public static final int REVEAL_PLACES = 26;

    public static int lastPressedKeys;
    public static int pressedKeys;
    public static boolean paused;
    public static boolean blinkEnabled;
    public static boolean[][] blockedCells;
    public static int cursor;
    public static int matchCount;
    public static int dirtyFlags;
    public static int boardLeft;
    public static int boardTop;
    public static int boardWidth;
    public static int boardHeight;
    public static int cellWidth2;
    public static int cellHeight;
    public static int[] activeSlots;
    public static SpriteAnimation currentMap;
    public static SpriteAnimation[] overlaySprites = new SpriteAnimation[4];
    public static int bonusScore;
    public static boolean active = false;
    public static byte buttonBits;
    public static boolean isLocked;
    public static int[] bonusPlaces;
    public static int[][] effectCodes;
    public static int[][] effectTurns;
    public static int[][] hintGrid; // each row can have multiple hints/effects
    static int pendingMatches = 0;
    static short [] PP = new short [16 * 9];
    static short [][] TT = new short [16][];
    public static int SPT;
    public static final int MAX_SPRITES = 20;
    public static SpriteAnimation[] sprites = new SpriteAnimation[MAX_SPRITES];

    public static void triggerRowEvents(int row) {
        for(int col = 0; col < 10; col++) {

            switch(effectCodes[row][col]) {

                case REVEAL_PLACES:
                    int chance = getRowAttribute(row,col,0);
                    int size = getRowAttribute(row,col,1);
                    if (0 + (Game.random.nextInt() & 0x7fffffff) % 100 < chance) {
                        bonusPlaces[row] = size;
                        showResultBanner(row);
                    }
                    break;
            }
        }
    }

    public static void drawRowLabel(Graphics g, int col, int row, int x, int y, int textWidth, int textHeight, int effectWidth) {
        TextRenderer.setFont(0);
        TextRenderer.setEffect(0);
        //effect background
        Ui.drawPanel(g, 2, x, y, textWidth, textHeight, 0x15100D, effectWidth, true, TextRenderer.getText(53 + effectCodes[row][col]), 20);
        drawRowCount(g, col, row, 0, y + TextRenderer.wrappedLineCount(53 + effectCodes[row][col], textWidth - 10 - 6) * TextRenderer.lineHeight + 5 + 3, Game.screenWidth);
    }

    public static void drawRowCount(Graphics g, int col, int row, int x, int y, int width) {
        Sprite sprite = Game.spriteBank[26];
        int icow = sprite.frameWidth(35);
        int icoh = sprite.frameHeight(35);
        int h = TextRenderer.lineHeight >= icoh ? TextRenderer.lineHeight : icoh;

        String label = "";
        //spaces before and after the text
        int ns = 0;
        int n = (effectTurns[row][col] + 1) / 2;
        int txs = 0;

        short[] txt;
        int txw;
        if (n == 0) {
            txt = TextRenderer.getText(381);
            txw = TextRenderer.textWidth(381);
        } else {
            String number = n + "";
            txt = TextRenderer.toText(number);
            txw = TextRenderer.stringWidth(number);
        }

        int posX = x + (width - (icow + 2 + txw + 5)) / 2;
        int posY = y + h;
        int belowBaseline = TextRenderer.lineHeight - TextRenderer.baseline();
        sprite.drawFrame(g, 35, posX, posY - icoh, 0);
        TextRenderer.drawText(g, txt, posX + icow + 2, posY + belowBaseline, 20 + 16);

    }

    // -----------------------------------------------------------------------------
    // HINT STUFF
    // -----------------------------------------------------------------------------
    public static void addRowAttribute(int row, int effectCode, int data) {
        for (int i = 0; i < MAX_EFFECTS_ROW; ) {
            int code = hintGrid[row][i];
            int dLen = (hintGrid[row][i + 1] < 0) ? 0 : hintGrid[row][i + 1];
            if (code == -1 || code == effectCode) {
                hintGrid[row][i] = effectCode;
                hintGrid[row][i + 1] = dLen + 1;
                hintGrid[row][i + 1 + dLen + 1] = data;
                break;
            }
            i++;
            i += 1 + dLen;
        }
    }

    public static void setRowAttribute(int row, int effectCode, int attributeIndex, int data) {
        if (effectCode == -1) { return; }
        int i = 0;
        while (i < MAX_EFFECTS_ROW) {
            int code = hintGrid[row][i];
            int dLen = hintGrid[row][i + 1];
            if (code == effectCode) {
                hintGrid[row][i + 2 + attributeIndex] = data;
                break;
            }
            i++;
            i += 1 + dLen;
        }
    }

    public static int getRowAttribute(int row, int effectCode, int attributeIndex) {
        int data = 0;
        int i = 0;
        while (i < MAX_EFFECTS_ROW) {
            int code = hintGrid[row][i];
            int dLen = hintGrid[row][i + 1];
            if (code == effectCode) {
                data = hintGrid[row][i + 2 + attributeIndex];
                break;
            }
            i++;
            i += 1 + dLen;
        }
        return data;
    }

    public static void removeRowAttribute(int row, int effectCode) {
        int i = 0;
        while (i < MAX_EFFECTS_ROW) {
            int code = hintGrid[row][i];
            if (code == -1) { break; }
            int len = hintGrid[row][i + 1];
            if (code == effectCode) {
                int from = i + 2 + len;
                System.arraycopy(hintGrid[row], from, hintGrid[row], i, MAX_EFFECTS_ROW - from);
                int n = MAX_EFFECTS_ROW - from;
                for (int j = n + i; j < MAX_EFFECTS_ROW; j++) {
                    hintGrid[row][j] = -1;
                }
                break;
            }
            i++;
            i += 1 + len;
        }
    }
    // -----------------------------------------------------------------------------
    // POPUP TEXT STUFF
    // -----------------------------------------------------------------------------
    static void addPopup(short[] text, int font, int effect, int x, int y, int speedx, int speedy, int lifeTime, int delay, int setDirty){
        addPopup(text, font, effect, x, y, speedx, speedy, lifeTime, delay, setDirty, Game.screenHeight - 128 - 26 - 1, Game.screenHeight - 128 - 26 - 1 + 128);
    }

 /*

    Function: addPopup()

    Adds a popup text that moves across the screen.

    Parameters:

    t - text buffer
    f, effect - font and effect id
    x, y - starting position
    speedx, speedy - drawing speed
    lifeTime - for how long does the popup exist in frames
    delay - how long the popup waits before it actually gets drawn in frames
    setDirty - what area to clear when animated
    ypos,height - top and bottom limits the popup may move between; lifeTime is cut to stay inside them

    */

    static void addPopup(short[] text, int font, int effect, int x, int y, int speedx, int speedy, int lifeTime, int delay, int setDirty, int ypos,int height) {
        if (pendingMatches == PP.length / 9) { // 9 values per popup
            removePopup(0);
        }
        int i = pendingMatches * 9;

        pendingMatches++;
        TT[i / 9] = text;
        if(font==0) {
            font=0;
            effect=0;
        }
        int oldfont = TextRenderer.currentFont;
        TextRenderer.setFont(font);
        int h = TextRenderer.lineHeight;
        if(speedy >0 && 0+h + lifeTime * speedy + y  > height) {
            lifeTime = (height - y-h) / speedy;
            }else if(speedy<0 && y+lifeTime*speedy<ypos){
                lifeTime = -(y-ypos)/speedy;
            }
        TextRenderer.setFont(oldfont);

        PP[i + 0] = ( short ) font;
        PP[i + 1] = ( short ) effect;
        PP[i + 2] = ( short ) x;
        PP[i + 3] = ( short ) y;
        PP[i + 4] = ( short ) speedx;
        PP[i + 5] = ( short ) speedy;
        PP[i + 6] = ( short ) lifeTime;
        PP[i + 7] = ( short ) delay;
        PP[i + 8] = ( short ) setDirty;
    }

    static void drawPopups(Graphics g) {
        for (int i = 0; i < pendingMatches; i++) {
            int j = i * 9;
            if(PP[j + 7]<=0) {//IF DELAY IS OVER
                TextRenderer.setFont(PP[j + 0]);//SET FONT
                TextRenderer.setEffect(PP[j + 1]);
                int rawLines = TextRenderer.lineCount(TT[i], Game.screenWidth);
                int gap = TextRenderer.lineSpacing();
                int totalHeight = rawLines * (TextRenderer.lineHeight + gap) - gap;
                int totalWidth = Game.screenWidth;
                g.setClip(0, 0, Game.screenWidth, Game.screenHeight);
                TextRenderer.drawTextBox(g, TT[i], PP[j + 2] - totalWidth / 2, PP[j + 3], totalWidth, totalHeight, 0, 2 + 1);   //CENTERING X
            }
        }
    }

    static void updatePopups() {
        for (int i = 0; i < pendingMatches; i++) {
            int j = i * 9;
            if(PP[j + 7]>0){
                PP[j + 7]--;
            }else{
                short vx = PP[j + 4];
                short vy = PP[j + 5];
                PP[j + 2] = (short) (PP[j + 2] + vx);
                PP[j + 3] = (short) (PP[j + 3] + vy);
                if(vx!=0 || vy!=0){
                    dirtyFlags |= PP[j + 8];
                }
                if(PP[j + 3]> boardTop + boardHeight-TextRenderer.lineHeight/2){
                    Game.repaintFlags =-1;
                }
                if (--PP[j + 6] < 0) {
                    dirtyFlags |= PP[j + 8];
                    removePopup(i);
                }
            }
        }
    }

    static void removePopup(int i) {
        if (pendingMatches > 0) {
            for (int j = (i + 1) * 9; j < pendingMatches * 9; j++) {
                PP[j - 9] = PP[j];
            }
            for (int j = i + 1; j < pendingMatches; j++) {
                TT[j - 1] = TT[j];
            }
            pendingMatches--;
        }
    }

    static void clearPopups() {
        while (pendingMatches > 0) {
            removePopup(pendingMatches - 1);
        }
    }


    // -----------------------------------------------------------------------------
    // SPRITES STUFF
    // -----------------------------------------------------------------------------
    public static void addSprite(int col, int row, int index, byte loop) {
        if (SPT == MAX_SPRITES) {
            removeSprite(0);
        }
        if(Game.spriteBank[28] == null) Game.loadSprite(28);
        SpriteAnimation sprite = new SpriteAnimation(0, Game.spriteBank[28]);
        sprite.setPosition(boardLeft + col * cellWidth2, boardTop + boardHeight - cellHeight - row * cellHeight);
        sprite.setAnimation((short)index);
        sprite.mode = 0;
        sprites[SPT] = sprite;
        SPT++;
    }

    public static void removeSprite(int i) {
        for (int j = i + 1; j < SPT; j++) {
            sprites[j - 1] = sprites[j];
        }
        SPT--;
        sprites[SPT] = null;
    }

    public static void drawSprites(Graphics g) {
        g.setClip(boardLeft, boardTop, boardWidth, boardHeight);
        for (int i = 0; i < SPT; i++) {
            sprites[i].draw(g);
        }
    }

    public static void updateSprites() {
        for (int i = 0; i < SPT;) {
            sprites[i].update();
            if (sprites[i].isFinished()) { // if animation ended, remove sprite
                removeSprite(i);
            } else {
                i++;
            }
        }
    }

    public static void clearSprites() {
        while (SPT > 0) {
            sprites[SPT - 1] = null;
            SPT--;
        }
    }

}
