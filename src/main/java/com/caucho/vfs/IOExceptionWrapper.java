package com.caucho.vfs;

import java.io.IOException;

/**
 * An IOException that wraps another exception as its cause.
 */
public class IOExceptionWrapper extends IOException {
  public IOExceptionWrapper(Throwable cause)
  {
    // The cause is kept for getCause and the stack trace, and its toString becomes the message.
    super(cause);
  }
}
