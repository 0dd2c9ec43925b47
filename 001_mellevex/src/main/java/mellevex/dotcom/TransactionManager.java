package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The answer of a transaction between devices, kept in ${DICOM_VAR}/transactions/&lt;id&gt;, so that a call that is
 * sent again after its transaction finished is answered without doing its work twice.
 */
public class TransactionManager
{
	private final File m_file;

	public TransactionManager(String transactionKey)
	{
		m_file = new File(IMEnvBase.getEnv("DICOM_VAR") + "/transactions", transactionKey);
	}

	/**
	 * @return an id no other transaction of the device tree has
	 */
	public static String generateTransactionID()
	{
		return DotcomConfig.selfId() + "_" + System.currentTimeMillis() + "_" + Helper.getCounter();
	}

	/**
	 * @throws IOException if the transaction has no answer
	 */
	public String getAnswer() throws IOException
	{
		return new String(Files.readAllBytes(m_file.toPath()), StandardCharsets.UTF_8);
	}

	public void setAnswer(String answer) throws IOException
	{
		m_file.getParentFile().mkdirs();
		Files.write(m_file.toPath(), answer.getBytes(StandardCharsets.UTF_8));
	}
}
