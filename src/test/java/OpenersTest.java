/*
 * Tests three openers by writing small parameter text files and raw data files into temporary
 * folders. Each test runs an opener through IJ.runPlugIn with the data file's path, then checks
 * the title, size, slice count and pixel values of the image ImageJ leaves current. After each
 * test, closeImages clears macro options and closes every open image, so the next test cannot pick
 * up a stale current image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * Opens small hand-made data sets through IJ.runPlugIn, as ImageJ calls the openers, and checks the
 * image each leaves current. The openers keep their settings in static fields, so every data set
 * writes each key it relies on.
 */
public class OpenersTest {

	/**
	 * Gives each test a fresh root folder, which JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A dialog that waits for a person fails the test instead of stalling the build. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * Shared by printedBy, which resets it on every call.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@After
	public void closeImages() {
		// Clears the import-dialog answers set by the fallback test.
		Macro.setOptions(null);
		ImagePlus imp;
		while ((imp = WindowManager.getCurrentImage()) != null) {
			// Without this, close could ask whether to save changes and wait for a person.
			imp.changes = false;
			imp.close();
		}
	}

	@Test
	public void seqOpenerReadsSigned16BitLittleEndianSlicesFromReco() throws IOException {
		File dir = folder.newFolder("pdata", "1");
		// The values below include -32768 and 32767, so reading them as unsigned would fail the
		// pixel check.
		text(dir, "reco", "##$RECO_wordtype=_16BIT_SGN_INT", "##$RECO_byte_order=littleEndian",
				"##$RECO_image_type=MAGNITUDE_IMAGE");
		// 3 × 2 × 2 gives the twelve values written to 2dseq.
		text(dir, "d3proc", "##$IM_SIX=3", "##$IM_SIY=2", "##$IM_SIZ=2");
		text(dir, "title", "seq data");
		int[] values = {-300, 0, 7, 32767, -32768, 12, 1, 2, 3, 4, 5, -6};
		data(dir, "2dseq", 2, ByteOrder.LITTLE_ENDIAN, values);

		// The title file sits beside 2dseq, and its text is the expected title.
		ImagePlus imp = open("seqOpener", new File(dir, "2dseq"));
		assertImage(imp, "seq data", 3, 2, 2);
		assertValues(imp, values, 1);
	}

	@Test
	public void seqOpenerWithoutRecoTakesTypeFromD3procAndByteOrderFromProc2s() throws IOException {
		File dir = folder.getRoot();
		// With no title file, the expected title falls back to the data file's name.
		text(dir, "d3proc", "##$IM_SIX=2", "##$IM_SIY=2", "##$IM_SIZ=1", "##$DATTYPE= 4");
		// The data is written big-endian, so BYTORDP 1 is expected to mean big-endian; ±70000
		// needs all 32 bits.
		text(dir, "proc2s", "##$BYTORDP= 1");
		int[] values = {-70000, 1, 70000, 2};
		data(dir, "2dseq", 4, ByteOrder.BIG_ENDIAN, values);

		ImagePlus imp = open("seqOpener", new File(dir, "2dseq"));
		assertImage(imp, "2dseq", 2, 2, 1);
		assertValues(imp, values, 1);
	}

	@Test
	public void serOpenerCropsPaddedRowsToTd() throws IOException {
		File dir = folder.getRoot();
		text(dir, "acqus", "##$TD= 100", "##$BYTORDA= 1");
		text(dir, "acqu2s", "##$TD= 3");
		text(dir, "acqu3s", "##$TD= 2");
		text(folder.newFolder("pdata", "1"), "title", "ser data");
		// Each stored row holds 256 values, and only the first TD = 100 are expected back. For
		// example, row 5 at x = 99 is stored at index 1379 with value -4901.
		int[] stored = new int[256 * 3 * 2];
		int[] values = new int[100 * 3 * 2];
		for (int row = 0; row < 6; row++) {
			for (int x = 0; x < 100; x++) {
				values[row * 100 + x] = stored[row * 256 + x] = x - 1000 * row;
			}
		}
		data(dir, "ser", 4, ByteOrder.BIG_ENDIAN, stored);

		ImagePlus imp = open("serOpener", new File(dir, "ser"));
		assertImage(imp, "ser data", 100, 3, 2);
		assertValues(imp, values, 1);
	}

	@Test
	public void rrr3iiiOpenerReordersBlocksAndScalesEverySliceInBothByteOrders() throws IOException {
		for (int bytordp = 0; bytordp <= 1; bytordp++) {
			File dir = folder.newFolder("order" + bytordp);
			// Each axis holds two blocks: x and y have size 8 in blocks of 4, and z has size 4 in
			// blocks of 2. NC_proc goes with the expected factor of 4 below.
			text(dir, "procs", "##$SI= 8", "##$XDIM= 4", "##$YMIN_p= -5", "##$NC_proc= 2");
			text(dir, "proc2s", "##$SI= 8", "##$XDIM= 4", "##$BYTORDP= " + bytordp);
			text(dir, "proc3s", "##$SI= 4", "##$XDIM= 2");
			// v(x,y,z) = x+10y+100z-200, written block after block, x fastest inside and across blocks
			int[] blocks = new int[8 * 8 * 4];
			int[] expected = new int[8 * 8 * 4];
			int n = 0;
			// Block order runs z, then y, then x. The first block covers 32 values, so blocks[32]
			// is x=4, y=0, z=0, with value -196, expected at index 4.
			for (int bz = 0; bz < 4; bz += 2)
				for (int by = 0; by < 8; by += 4)
					for (int bx = 0; bx < 8; bx += 4)
						for (int z = bz; z < bz + 2; z++)
							for (int y = by; y < by + 4; y++)
								for (int x = bx; x < bx + 4; x++) {
									blocks[n++] = x + 10 * y + 100 * z - 200;
									expected[x + 8 * y + 64 * z] = x + 10 * y + 100 * z - 200;
								}
			data(dir, "3rrr", 4, bytordp == 1 ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN, blocks);

			ImagePlus imp = open("rrr3iiiOpener", new File(dir, "3rrr"));
			assertImage(imp, "3rrr", 8, 8, 4);
			assertValues(imp, expected, 4);
			// open returns whatever image is current, so the previous iteration's image must be
			// gone first.
			closeImages();
		}
	}

	@Test
	public void missingParameterFileOrValueFallsBackToImportDialog() throws IOException {
		// These answers fill the raw import dialog: 2×2, 16-bit unsigned, little-endian.
		String answers = "image=[16-bit Unsigned] width=2 height=2 offset=0 number=1 gap=0 little-endian";
		int[] values = {513, 7, 0, 65535};
		// opener, data file, its message, then the one parameter file written and its line, if any
		String[][] cases = {{"seqOpener", "2dseq", "File d3proc not found."},
				{"seqOpener", "2dseq", "Cannot convert 2.0 to int.", "d3proc", "##$DATTYPE= 2.0"},
				{"serOpener", "ser", "File acqus not found.", "acqu2s", "##$TD= 2"},
				{"rrr3iiiOpener", "3rrr", "File procs not found."},
				{"rrr3iiiOpener", "3rrr", "Cannot convert 8.5 to int.", "procs", "##$SI= 8.5"}};
		for (String[] c : cases) {
			File dir = folder.newFolder();
			if (c.length > 3) text(dir, c[3], c[4]);
			data(dir, c[1], 2, ByteOrder.LITTLE_ENDIAN, values);
			// ImageJ hands Macro options to a dialog only on a thread whose name starts with
			// Run$_.
			Thread.currentThread().setName("Run$_" + c[0]);
			Macro.setOptions(answers);
			String said = printedBy(c[0], new File(dir, c[1]));
			assertTrue(c[0] + " printed: " + said, said.contains(c[2]));
			ImagePlus imp = WindowManager.getCurrentImage();
			// The imported image is titled after the data file.
			assertImage(imp, c[1], 2, 2, 1);
			closeImages();
		}
	}

	private ImagePlus open(String plugin, File file) {
		IJ.runPlugIn(plugin, file.getPath());
		return WindowManager.getCurrentImage();
	}

	private String printedBy(String plugin, File file) {
		// The original stream is restored in finally, even if the plugin throws.
		PrintStream out = System.out;
		printed.reset();
		System.setOut(new PrintStream(printed, true));
		try {
			IJ.runPlugIn(plugin, file.getPath());
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	private static void assertImage(ImagePlus imp, String title, int width, int height, int slices) {
		assertEquals(title, imp.getTitle());
		assertEquals(width, imp.getWidth());
		assertEquals(height, imp.getHeight());
		assertEquals(slices, imp.getStackSize());
	}

	/** Checks every pixel against values in x, y, slice order, times factor. */
	private static void assertValues(ImagePlus imp, int[] values, int factor) {
		int w = imp.getWidth(), h = imp.getHeight();
		for (int z = 0; z < imp.getStackSize(); z++) {
			imp.setSlice(z + 1);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					assertEquals("pixel " + x + "," + y + "," + z, (double) values[x + y * w + z * w * h] * factor,
							imp.getProcessor().getPixelValue(x, y), 0);
		}
	}

	private static void text(File dir, String name, String... lines) throws IOException {
		// Lines are joined with \n plus a trailing newline.
		Files.write(new File(dir, name).toPath(), (String.join("\n", lines) + "\n").getBytes("US-ASCII"));
	}

	private static void data(File dir, String name, int bytes, ByteOrder order, int... values) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(values.length * bytes).order(order);
		for (int v : values) {
			// Only the low 16 bits are kept, so 65535 is written as two 0xFF bytes. Any width
			// other than 2 writes four bytes.
			if (bytes == 2) buffer.putShort((short) v);
			else buffer.putInt(v);
		}
		Files.write(new File(dir, name).toPath(), buffer.array());
	}
}
