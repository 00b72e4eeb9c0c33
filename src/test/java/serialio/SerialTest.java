/*
 * Tests Serial against a loopback stub process that creates a port file in a temporary directory
 * and echoes everything written to it. Before each test the stub is started, the code waits for
 * its port file, and a 9600 baud 8N1 Serial is built but not opened. Most tests write bytes and
 * read them back through the echo, polling with awaitBytes because the echo arrives with a delay.
 * The handshake test puts a Mockito mock in place of the port instead.
 */
package serialio;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.fazecast.jSerialComm.SerialPort;

import java.io.ByteArrayOutputStream;
import java.nio.file.*;
import java.util.Arrays;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

// Tests gegen den Loopback-Stecker aus stubs/loopback-port
class SerialTest {
	
	@TempDir
	Path dir;
	Process loopback;
	Serial serial;
	
	@BeforeEach
	void start() throws Exception {
		Path port = dir.resolve("ttyLOOP");
		loopback = new ProcessBuilder("stubs/loopback-port", port.toString()).inheritIO().start();
		// Polls up to 100 × 50 ms, about 5 s; if the file never appears, setup still goes on and
		// the later open fails.
		for(int i = 0; i < 100 && !Files.exists(port); i++)
			Thread.sleep(50);
		serial = new Serial(port.toString(), 9600, Serial.DATABITS_8, Serial.STOPBITS_1, Serial.PARITY_NONE);
	}
	
	@AfterEach
	void stop() {
		// Closes the port before the stub process goes away.
		serial.close();
		loopback.destroy();
	}
	
	// wartet begrenzt, bis n Zeichen zurückgekommen sind
	void awaitBytes(int n) throws InterruptedException {
		// Waits at most 100 × 20 ms, about 2 s, and returns quietly on timeout, so the asserts
		// fail instead of the test hanging.
		for(int i = 0; i < 100 && serial.dataAvailable() < n; i++)
			Thread.sleep(20);
	}
	
	@Test
	void openUsesParametersAndKeepsPortOnSecondOpen() {
		assertTrue(serial.open());
		SerialPort port = serial.serialPort;
		assertTrue(port.isOpen());
		assertEquals(9600, port.getBaudRate());
		assertEquals(8, port.getNumDataBits());
		assertEquals(SerialPort.ONE_STOP_BIT, port.getNumStopBits());
		assertEquals(SerialPort.NO_PARITY, port.getParity());
		// A second open answers false but leaves the same port open.
		assertFalse(serial.open());
		assertSame(port, serial.serialPort);
		assertTrue(port.isOpen());
	}
	
	@Test
	void openOfNoPortAnswersFalse() {
		assertFalse(new Serial(dir.resolve("none").toString(), 9600, Serial.DATABITS_8, Serial.STOPBITS_1, Serial.PARITY_NONE).open());
	}
	
	@Test
	void closeThenOpenAnew() {
		assertTrue(serial.open());
		SerialPort port = serial.serialPort;
		serial.close();
		assertFalse(port.isOpen());
		// A second close must be harmless.
		serial.close();
		assertTrue(serial.open());
		serial.write('c');
		assertEquals('c', serial.read());
	}
	
	@Test
	void writeSendsTextFirstLenBytesAndLowByte() throws Exception {
		assertTrue(serial.open());
		serial.write("hi");
		serial.write(new byte[]{1, 2, 3, 4}, 2);
		// Only the low byte goes out: 0x141 & 0xFF = 0x41 = 'A'.
		serial.write(0x141);
		awaitBytes(5);
		byte[] b = new byte[10];
		assertEquals(5, serial.read(b, 10));
		assertArrayEquals(new byte[]{'h', 'i', 1, 2, 'A'}, Arrays.copyOf(b, 5));
	}
	
	@Test
	void writeWhileClosedSendsNothing() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The port was never opened, so a written byte would show up in this stream.
		serial.outputStream = out;
		serial.write("x");
		serial.write(new byte[]{1}, 1);
		serial.write('y');
		assertEquals(0, out.size());
	}
	
	@Test
	void readGivesByteCountAndLine() throws Exception {
		assertTrue(serial.open());
		// Comes back as 233, not as the signed byte -23.
		serial.write(0xE9);
		assertEquals(0xE9, serial.read());
		serial.write(new byte[]{7, 8, 9}, 3);
		awaitBytes(3);
		assertEquals(3, serial.dataAvailable());
		byte[] b = new byte[10];
		// Of the 3 waiting bytes, 2 are read, then the last (9) goes into b[0], then -1 means none
		// are left.
		assertEquals(2, serial.read(b, 2));
		assertEquals(1, serial.read(b, 10));
		assertEquals(9, b[0]);
		assertEquals(-1, serial.read(b, 10));
		// Zeile kommt erst nach dem Aufruf von readLine()
		new Thread(() -> {
			try { Thread.sleep(200); } catch(InterruptedException e) {}
			serial.write("line one\n");
		}).start();
		assertEquals("line one", serial.readLine());
	}
	
	@Test
	void handshakeLinesGoToPort() {
		SerialPort port = mock(SerialPort.class);
		when(port.getCTS()).thenReturn(true);
		when(port.getDSR()).thenReturn(false);
		// The mock goes straight into the field, with no open needed.
		serial.serialPort = port;
		assertTrue(serial.isCTS());
		assertFalse(serial.isDSR());
		serial.setRTS(true);
		serial.setRTS(false);
		serial.setDTR(true);
		serial.setDTR(false);
		verify(port).setRTS();
		verify(port).clearRTS();
		verify(port).setDTR();
		verify(port).clearDTR();
	}
}
