package mellevex.util;

/**
 * What a program run by Helper.runCommandEx gave: its exit code, output and error output.
 */
public class RunCommandResult
{
	private final int m_exitCode;
	private final String m_output;
	private final String m_error;

	RunCommandResult(int exitCode, String output, String error)
	{
		m_exitCode = exitCode;
		m_output = output;
		m_error = error;
	}

	public int getExitCode()
	{
		return m_exitCode;
	}

	public String getOutput()
	{
		return m_output;
	}

	public String getError()
	{
		return m_error;
	}
}
