/**
 * Byte codes naming item types. They are declared out of numeric order, and no constant uses the
 * value 8.
 */
public interface TypeCodes {
    byte TYPE_EMPTY   = 0;
    byte TYPE_WEAPON  = 1;
    byte TYPE_ARMOR   = 2;
    byte TYPE_HELMET  = 3;
    byte TYPE_POTION  = 5;
    byte TYPE_SCROLL  = 6;
    byte TYPE_BOOTS   = 11;
    byte TYPE_RING    = 12;
    byte TYPE_CHARM   = 13;
    byte TYPE_BOOK    = 14;
    byte TYPE_GEM     = 4;
    byte TYPE_FOOD    = 7;
    byte TYPE_KEY     = 9;
    byte TYPE_TOKEN   = 10;
}
