/*
 * Writes 100000 patterned bytes to a temporary file and copies it. filesAreEqual must be true for
 * the copy and false once the copy is overwritten. calculateHash must match a SHA-256 computed
 * with the JDK.
 */
package de.garvovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemUtilsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void copiesComparesAndHashesFiles() throws Exception {
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i++) content[i] = (byte) (i * 31);
		File original = tmp.newFile();
		Files.write(original.toPath(), content);
		File copy = new File(tmp.getRoot(), "copy");
		SystemUtils.copyFile(original, copy);
		assertTrue(SystemUtils.filesAreEqual(original, copy));
		// The overwritten copy differs in both length and content from the original.
		Files.write(copy.toPath(), new byte[] { 1, 2, 3 });
		assertFalse(SystemUtils.filesAreEqual(original, copy));
		// The expected value is formatted with HexTool, so calculateHash must return the same hex
		// form.
		String expected = HexTool.toHex(MessageDigest.getInstance("SHA-256").digest(content));
		assertEquals(expected, SystemUtils.calculateHash(new ByteArrayInputStream(content), "SHA-256"));
	}

}
