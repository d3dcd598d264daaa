/*
 * Tests for the archive and image tasks. Each test writes input files into a fresh temp folder,
 * chains tasks into a job with the Jobs helper and runs it. It then checks three things: the
 * tracker's status, the items a named task passed on, and the files left on disk. The tasks in a
 * job run in list order.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ArchiveTasksTest {
	/**
	 * Returns the "path" property that stat puts on the first item. The tests append file names
	 * straight onto it, so it ends in a separator.
	 */
	static String path(Vector items){
		return ((Properties)items.elementAt(0)).getProperty("path");
	}

	@Test
	void zipsAFolderThenUnzipsIt()throws Exception{
		// Only the folder itself goes in as an item. So {name} in zip_name resolves to the
		// folder's name, not to a.txt or b.txt.
		String d = path(Jobs.files("a.txt", "12", "b.txt", "345"));
		Vector items = new Vector();
		items.addElement(Jobs.item(new File(d)));
		Properties t = Jobs.run(Jobs.job(Jobs.task("Zip", "zip", "zip_name", "z_{name}.zip"), Jobs.task("Unzip", "unzip", "destPath", d + "out/")), items);
		assertEquals("completed", t.getProperty("status"));
		String name = new File(d).getName();
		// The archive is expected in Jobs.dir rather than inside the zipped folder, named "z_"
		// plus the folder name plus ".zip".
		assertEquals("file://" + Jobs.dir + "/z_" + name + ".zip", Jobs.values(Jobs.out(t, "zip"), "url").get(0));
		// Unzip passes on one item for each extracted file, so two here. They land in a subfolder
		// named after the zipped folder.
		assertEquals(2, Jobs.out(t, "unzip").size());
		assertEquals("12", Jobs.read(d + "out/" + name + "/a.txt"));
		assertEquals("345", Jobs.read(d + "out/" + name + "/b.txt"));
	}

	@Test
	void compressesThenDecompresses()throws Exception{
		Vector items = Jobs.files("a.txt", "hello");
		String d = path(items);
		Properties t = Jobs.run(Jobs.job(Jobs.task("Compress", "gz"), Jobs.task("Decompress", "gunzip", "destPath", d + "out")), items);
		assertEquals("completed", t.getProperty("status"));
		byte[] gz = Files.readAllBytes(new File(d + "a.txt.gz").toPath());
		// The first two bytes, read big-endian, must form 0x1f8b, the gzip magic number.
		assertEquals(0x1f8b, (gz[0] & 0xff) << 8 | (gz[1] & 0xff));
		assertEquals("file://" + d + "out/a.txt", Jobs.values(Jobs.out(t, "gunzip"), "url").get(0));
		assertEquals("hello", Jobs.read(d + "out/a.txt"));
	}

	@Test
	void previewsImagesAndSkipsOtherFiles()throws Exception{
		Vector items = Jobs.files("c.txt", "not an image");
		String d = path(items);
		ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", new File(d + "a.png"));
		ImageIO.write(new BufferedImage(50, 80, BufferedImage.TYPE_INT_ARGB), "png", new File(d + "b.png"));
		items.addElement(Jobs.item(new File(d + "a.png")));
		items.addElement(Jobs.item(new File(d + "b.png")));
		Properties t = Jobs.run(Jobs.job(Jobs.task("Preview", "preview", "destPath", d + "prev/")), items);
		assertEquals("completed", t.getProperty("status"));
		// The text file is still passed on, but with a null preview_url. Only the two PNGs get
		// previews, named after the source with ".jpg" appended.
		assertEquals(Arrays.asList(null, "file://" + d + "prev/a.png.jpg", "file://" + d + "prev/b.png.jpg"), Jobs.values(Jobs.out(t, "preview"), "preview_url"));
		BufferedImage a = ImageIO.read(new File(d + "prev/a.png.jpg"));
		BufferedImage b = ImageIO.read(new File(d + "prev/b.png.jpg"));
		// The 400x200 image is scaled by 0.4 to 160x80, which keeps its 2:1 shape. The 50x80 image
		// keeps its own size.
		assertEquals("160x80 50x80", a.getWidth() + "x" + a.getHeight() + " " + b.getWidth() + "x" + b.getHeight());
		assertTrue(Jobs.read(t.getProperty("log_file")).contains("Not an image, skipped:file://" + d + "c.txt"));
	}
}
