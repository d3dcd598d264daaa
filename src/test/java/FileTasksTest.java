/*
 * Tests for the file tasks, run on temp folders made by Jobs.files: make directory, copy, move,
 * rename, delete, exclude, write, sort and wait. They check the status, the urls or names each
 * task passed on, and the files on disk. In most tests, {path} and {name} in a pref resolve to the
 * current item's folder and file name.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class FileTasksTest {
	/**
	 * Returns the folder of the first item, ending in a separator, so file names can be appended
	 * directly.
	 */
	static String dir(Vector items){
		return ((Properties)items.elementAt(0)).getProperty("path");
	}

	@Test
	void makeDirectoryThenCopyAFileAndAFolder()throws Exception{
		Vector items = Jobs.files("a.txt", "1");
		String in = dir(items);
		new File(in + "sub").mkdir();
		Files.write(new File(in + "sub/c.txt").toPath(), "2".getBytes());
		items.addElement(Jobs.item(new File(in + "sub")));
		// MakeDirectory creates out/x under the items' folder, then Copy puts the file and the
		// folder there. The copied folder's url ends in "/" and its c.txt comes along with it.
		Properties t = Jobs.run(Jobs.job(Jobs.task("MakeDirectory", "mk", "url", "{path}out/x"), Jobs.task("Copy", "cp", "destPath", "{path}out/x")), items);
		assertEquals("completed", t.getProperty("status"));
		assertEquals(Arrays.asList("file://" + in + "out/x/a.txt", "file://" + in + "out/x/sub/"), Jobs.values(Jobs.out(t, "cp"), "url"));
		assertEquals("1", Jobs.read(in + "out/x/a.txt"));
		assertEquals("2", Jobs.read(in + "out/x/sub/c.txt"));
		// Copy leaves the source file in place.
		assertEquals("1", Jobs.read(in + "a.txt"));
	}

	@Test
	void moveAndAMissingSource()throws Exception{
		Vector items = Jobs.files("a.txt", "1", "b.txt", "2");
		// The second files call serves only to make another empty temp folder to move into; its
		// file z is not used.
		String in = dir(items), to = dir(Jobs.files("z", ""));
		// b.txt is deleted after its item was built, so the Move fails for it. The job then ends
		// with errors, and b.txt's item is passed on with its original url.
		new File(in + "b.txt").delete();
		Properties t = Jobs.run(Jobs.job(Jobs.task("Move", "mv", "destPath", to)), items);
		assertEquals("completed-errors", t.getProperty("status"));
		assertEquals(Arrays.asList("file://" + to + "a.txt", "file://" + in + "b.txt"), Jobs.values(Jobs.out(t, "mv"), "url"));
		assertEquals("1", Jobs.read(to + "a.txt"));
		assertFalse(new File(in + "a.txt").exists());
	}

	@Test
	void copyOntoItselfFails()throws Exception{
		Vector items = Jobs.files("a.txt", "1");
		// With no destPath set, the copy is expected to fail, and the file's content stays the
		// same.
		assertEquals("completed-errors", Jobs.run(Jobs.job(Jobs.task("Copy", "cp")), items).getProperty("status"));
		assertEquals("1", Jobs.read(dir(items) + "a.txt"));
	}

	@Test
	void renameTheFirstOnly()throws Exception{
		Vector items = Jobs.files("a.txt", "1", "b.txt", "2");
		String in = dir(items);
		// With process_first, only a.txt is renamed and passed on. b.txt keeps its name and is not
		// among the task's outputs.
		Properties t = Jobs.run(Jobs.job(Jobs.task("Rename", "rn", "rename_to", "new_{name}", "process_first", "true")), items);
		assertEquals(Arrays.asList("new_a.txt"), Jobs.values(Jobs.out(t, "rn"), "name"));
		assertEquals("1", Jobs.read(in + "new_a.txt"));
		assertTrue(new File(in + "b.txt").exists() && !new File(in + "a.txt").exists());
	}

	@Test
	void deleteAndExclude()throws Exception{
		Vector items = Jobs.files("a.txt", "1", "b.log", "2", "c.txt", "3");
		String in = dir(items);
		// Delete removes the items matching *a.txt and passes on the rest. Exclude then drops
		// b.log from the list but leaves the file on disk.
		Properties t = Jobs.run(Jobs.job(Jobs.task("Delete", "del", "sourceFilter", "*a.txt"), Jobs.task("Exclude", "ex", "sourceFilter", "*.log")), items);
		assertEquals(Arrays.asList("b.log", "c.txt"), Jobs.values(Jobs.out(t, "del"), "name"));
		assertEquals(Arrays.asList("c.txt"), Jobs.values(Jobs.out(t, "ex"), "name"));
		assertFalse(new File(in + "a.txt").exists());
		assertTrue(new File(in + "b.log").exists());
	}

	@Test
	void writeFile()throws Exception{
		Vector items = Jobs.files("a.txt", "1");
		String in = dir(items);
		Properties t = Jobs.run(Jobs.job(Jobs.task("WriteFile", "wf", "url", "{path}new/{name}.log", "content", "hi {name}")), items);
		// WriteFile passes on the original item followed by the file it wrote.
		assertEquals(Arrays.asList("a.txt", "a.txt.log"), Jobs.values(Jobs.out(t, "wf"), "name"));
		assertEquals("hi a.txt", Jobs.read(in + "new/a.txt.log"));
	}

	@Test
	void sortBySizeAsNumbersThenWait()throws Exception{
		// The sizes are 10, 9 and 11 bytes. Sorted as numbers, descending, they give c, a, b;
		// sorted as strings ("9" > "11" > "10") they would give b, c, a.
		Vector items = Jobs.files("a.txt", "0123456789", "b.txt", "012345678", "c.txt", "01234567890");
		long start = System.currentTimeMillis();
		Properties t = Jobs.run(Jobs.job(Jobs.task("Sort", "sort", "sort_key", "size", "sort_order", "desc"), Jobs.task("Wait", "wait", "wait_seconds", "1")), items);
		// The Wait of one second makes the whole run take at least 1000 ms. Wait then passes the
		// items on in the order Sort gave them.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		assertEquals(Arrays.asList("c.txt", "a.txt", "b.txt"), Jobs.values(Jobs.out(t, "sort"), "name"));
		assertEquals(Arrays.asList("c.txt", "a.txt", "b.txt"), Jobs.values(Jobs.out(t, "wait"), "name"));
	}
}
