/*
 * Tests FTP synchronisation against an in-memory FTP server that is started before each test and
 * stopped after it. The server has a fake Unix file system that already holds /upload/b.txt and
 * /down/c.txt, and it accepts the user ftpsync. One test fills local folders under target/ftp and
 * runs FTPService.synFiles. It then checks that new local files are uploaded and removed locally,
 * that a file already on the server is left alone on both sides, and that a download keeps the old
 * local copy in a backup folder. The other test checks how FtpConfig.testFtp reports a good login,
 * a wrong password and a missing remote folder.
 */
package com.gd.report.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gd.magic.MagicException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.FileSystem;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/**
 * ftp 同步，对 127.0.0.1:21 上由测试启动的 ftp 服务器；设置是示例的 conf/ftpConf.xml
 */
public class FTPServiceTest {

	FakeFtpServer server;

	/**
	 * The same file system is given to the server and read directly by the assertions, so uploaded
	 * content is checked without a second FTP client.
	 */
	FileSystem fs = new UnixFakeFileSystem();

	@Before
	public void startServer() {
		fs.add(new DirectoryEntry("/upload"));
		fs.add(new DirectoryEntry("/down"));
		fs.add(new FileEntry("/upload/b.txt", "on server"));
		fs.add(new FileEntry("/down/c.txt", "new remote"));
		server = new FakeFtpServer();
		// The port is fixed, not free, because FtpConfig.testFtp takes only a host and so connects
		// on the default FTP port.
		server.setServerControlPort(21);
		server.setFileSystem(fs);
		// The home folder is the root, so the remote paths /upload and /down resolve from the top
		// of the fake file system.
		server.addUserAccount(new UserAccount("ftpsync", "ftpsync", "/"));
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	String serverText(String path) throws Exception {
		// The bytes are decoded with the platform default charset, which is enough for the ASCII
		// contents used here.
		return new String(((FileEntry) fs.getEntry(path)).createInputStream().readAllBytes());
	}

	@Test
	public void syncUploadsSkipsAndDownloadsWithBackup() throws Exception {
		File up = new File("target/ftp/upload");
		File down = new File("target/ftp/down");
		// mkdirs runs first so that listFiles gets an existing folder; emptying the folders stops
		// files from an earlier run from changing the outcome, above all the single-backup count.
		for (File dir : new File[] { up, down, new File(down, "backup") }) {
			dir.mkdirs();
			for (File f : dir.listFiles()) {
				f.delete();
			}
		}
		Files.writeString(new File(up, "a.txt").toPath(), "A local");
		Files.writeString(new File(up, "b.txt").toPath(), "B local");
		Files.writeString(new File(down, "c.txt").toPath(), "old local");
		// A newline and the byte 0xff would be altered by a text-mode transfer, so comparing the
		// bytes proves the upload was binary.
		byte[] binary = { 1, '\n', (byte) 0xff };
		Files.write(new File(up, "e.bin").toPath(), binary);

		FTPService service = new FTPService();
		// a missing upload folder comes first: the next one is still sent
		service.config.up = new LinkedHashSet<String[]>(Arrays.asList(new String[] { "target/ftp/nothere", "/upload" },
				service.config.up.iterator().next()));
		service.synFiles();

		assertEquals("A local", serverText("/upload/a.txt"));
		assertFalse(new File(up, "a.txt").exists());
		assertArrayEquals(binary, ((FileEntry) fs.getEntry("/upload/e.bin")).createInputStream().readAllBytes());
		// already on the server: not sent, kept
		assertEquals("on server", serverText("/upload/b.txt"));
		assertTrue(new File(up, "b.txt").exists());
		assertEquals("new remote", Files.readString(new File(down, "c.txt").toPath()));
		File[] backups = new File(down, "backup").listFiles();
		assertEquals(1, backups.length);
		// The backup keeps the file name with a suffix added after the underscore, and it holds
		// the old local content checked on the next line.
		assertTrue(backups[0].getName().startsWith("c.txt_"));
		assertEquals("old local", Files.readString(backups[0].toPath()));
	}

	@Test
	public void testFtpChecksUserPasswordAndFolder() {
		FtpConfig config = new FtpConfig();
		// An empty string is the success answer; failures throw MagicException instead.
		assertEquals("", config.testFtp("127.0.0.1", "/down", "ftpsync", "ftpsync"));
		try {
			config.testFtp("127.0.0.1", "/down", "ftpsync", "wrong");
			fail();
		} catch (MagicException e) {
			// Passing the message as the first argument makes a failed assertion show the actual
			// text.
			assertTrue(e.getMessage(), e.getMessage().startsWith("登陆失败"));
		}
		try {
			config.testFtp("127.0.0.1", "/nothere", "ftpsync", "ftpsync");
			fail();
		} catch (MagicException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("未发现路径/nothere"));
		}
	}
}
