package mellevex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream (e.g. the error output of a program) to another in a thread of its own, so that the program does
 * not block on a full pipe; without a target the stream is read and dropped.
 */
public class StreamRedirecter extends Thread
{
	private final InputStream m_in;
	private final OutputStream m_out;

	public StreamRedirecter(InputStream in, OutputStream out)
	{
		m_in = in;
		m_out = out;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		byte[] buffer = new byte[4096];
		try {
			for (int n; (n = m_in.read(buffer)) > 0;)
				if (m_out != null)
					m_out.write(buffer, 0, n);
		} catch (IOException e) {
			Helper.ERRORLOG("StreamRedirecter", Helper.throwable2String(e));
		}
	}
}
