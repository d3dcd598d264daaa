import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void runsAJobOfFirstCommitTasks()throws Exception{
		Properties t = Jobs.run(Jobs.job(Jobs.task("UserVariable", "vars", "varName", "greeting", "varValue", "hi {name}", "varName1", "ITEM_size2", "varValue1", "{greeting}:{size}"), Jobs.task("Jump", "pass")), Jobs.files("a.txt", "12", "b.txt", "345"));
		assertEquals("completed", t.getProperty("status"));
		assertEquals(Arrays.asList("hi b.txt:2", "hi b.txt:3"), Jobs.values(Jobs.out(t, "pass"), "ITEM_size2"));
		assertEquals("hi b.txt", t.getProperty("greeting"));
	}
}
