package com.caucho.util;

/**
 * A growable buffer of characters.
 */
public final class CharBuffer {
  /**
   * Backed by a StringBuilder, so only one thread at a time may use it.
   */
  private final StringBuilder _buffer;

  public CharBuffer(int capacity)
  {
    _buffer = new StringBuilder(capacity);
  }

  public static CharBuffer allocate()
  {
    // Starts at 64 chars and grows as needed.
    return new CharBuffer(64);
  }

  public CharBuffer append(String s)
  {
    _buffer.append(s);

    return this;
  }

  public CharBuffer append(char ch)
  {
    _buffer.append(ch);

    return this;
  }

  /**
   * Returns the text; the buffer is done with.
   */
  public String close()
  {
    // Nothing is cleared, so the text is still held after close.
    return _buffer.toString();
  }

  public String toString()
  {
    return _buffer.toString();
  }
}
