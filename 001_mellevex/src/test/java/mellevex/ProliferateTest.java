package mellevex;

import static org.junit.Assert.assertEquals;

import com.calretro.rmisubstitute.call.proliferate.ProliferateFieldNamesRec;

import mellevex.actions.UserList;
import mellevex.dotcom.proliferate.ProliferateTask;
import mellevex.dotcom.proliferate.ProliferateUserListRename;
import mellevex.imsession.IMEnvBase;

import org.junit.BeforeClass;
import org.junit.Test;

/** Configuration items that the child "dev2" proliferates to its parent "dev1". */
public class ProliferateTest
{
	static final String DB = IMEnvBase.getEnv("DB_NAME");

	@BeforeClass
	public static void devices() throws Exception
	{
		Devices.start();
	}

	static ProliferateUserListRename rename(String from, String to)
	{
		UserList list = new UserList();
		list.setListType(0);
		list.setUser("alice");
		list.setList(from);
		return new ProliferateUserListRename(list, to);
	}

	static int parentLists(String name) throws Exception
	{
		java.sql.Connection con = java.sql.DriverManager.getConnection(IMEnvBase.getEnv("DB_URL") + "mellevex_test1",
				IMEnvBase.getEnv("DB_USER"), IMEnvBase.getEnv("DB_PASSWORD"));
		try {
			java.sql.ResultSet rs = con.createStatement().executeQuery("select count(*) from Userlist where USERID='alice' and LISTNAME='" + name + "'");
			rs.next();
			return rs.getInt(1);
		} finally {
			con.close();
		}
	}

	@Test
	public void userListRenameReachesTheParentThenItsLegacyTaskRetriesItWhileTheParentIsDown() throws Exception
	{
		Devices.sql("mellevex_test1", "INSERT INTO Userlist (LISTTYPE, USERID, LISTNAME, ITEM) VALUES (0, 'alice', 'teaching', '1.2.3')");
		rename("teaching", "lectures").proliferateOnly();
		assertEquals(1, parentLists("lectures"));

		Devices.sql(DB, "UPDATE Target SET PORT=1 WHERE ID='dev1'");
		try {
			rename("lectures", "exams").proliferateOnly();
			Studies.awaitTasks("", "mellevex.dotcom.proliferate.ProliferateTaskObsolete", 1, 1);
		} finally {
			Devices.sql(DB, "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
		}
		Studies.awaitTasks("", "mellevex.dotcom.proliferate.ProliferateTaskObsolete", 0, 0);
		assertEquals(1, parentLists("exams"));
	}

	@Test
	public void proliferateTaskIsRetriedNotWrittenAgainWhileThePeerIsDown() throws Exception
	{
		Devices.sql(DB, "UPDATE Target SET PORT=1 WHERE ID='dev1'");
		try {
			ProliferateTask.createTask(new ProliferateFieldNamesRec(), "dev1");
			Studies.awaitTasks("", "mellevex.dotcom.proliferate.ProliferateTask ", 1, 2);
		} finally {
			Devices.sql(DB, "UPDATE Target SET PORT=" + Devices.PARENT_PORT + " WHERE ID='dev1'");
			Studies.clearTasks();
		}
	}
}
