/**
 * Key codes.
 */
public class Keys {
    // Whether a key picks a menu row by its position: '0' to '9', '*' and '#', except '2', '4',
    // '5', '6' and '8', which move and select like the arrow and fire keys.
    public static boolean isActionKey(int key) {
        // 35 is '#', 42 '*', 48 to 57 the digits; indexOf reads key as a char.
        return key == 35 || key == 42 || key >= 48 && key <= 57 && "24568".indexOf(key) < 0;
    }
}
