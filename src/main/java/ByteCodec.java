/**
 * Packs small values into the single bytes of a save slot header.
 */
public class ByteCodec {
  public static byte encode(int value) {
    return (byte) value;
  }
}
