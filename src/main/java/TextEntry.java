/**
 * A plain holder for a text and three integers: code, offset and brigade.
 */
final class TextEntry
{
    String text;
    int code;
    int offset;
    int brigade;
}
