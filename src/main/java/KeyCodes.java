// 按键码列表
public class KeyCodes {
    /**
     * Keys with no character use negative codes.
     */
    static final int KEY_SOFT1 = -21; // 左软键
    static final int KEY_BACK = -22;  // 返回键
    static final int KEY_SELECT = -5; // 选择键
    // 上下左右键
    static final int KEY_UP = -1;     // 上方向键
    static final int KEY_DOWN = -2;   // 下方向键
    static final int KEY_LEFT = -3;   // 左方向键
    static final int KEY_RIGHT = -4;  // 右方向键
    // 数字键
    static final int KEY_5 = 53;  // 数字键5
    /**
     * Digit and star keys equal their ASCII codes, so keyCode - KEY_0 gives the digit, e.g. 53 -
     * 48 = 5.
     */
    static final int KEY_0 = 48;  // 数字键0
    static final int KEY_1 = 49;  // 数字键1
    static final int KEY_2 = 50;  // 数字键2
    static final int KEY_3 = 51;  // 数字键3
    static final int KEY_4 = 52;  // 数字键4
    static final int KEY_6 = 54;  // 数字键6
    static final int KEY_7 = 55;  // 数字键7
    static final int KEY_8 = 56;  // 数字键8
    static final int KEY_9 = 57;  // 数字键9
    // 星号键
    static final int KEY_STAR = 42; // 星号键
}
