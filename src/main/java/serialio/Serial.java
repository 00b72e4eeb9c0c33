package serialio;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class Serial {
	
	SerialPort serialPort;						// Serialport Objekt
	OutputStream outputStream;					// Sendedatenstream
	InputStream inputStream;					// Empfangsdatenstream
	BufferedReader bReader;						// Puffer Empfangsdatenstream
	boolean serialPortGeoeffnet;				// Flag für geöffneten Serialport
	
	public static final int DATABITS_8 = 8;		// konstante für Datenbits 8
	public static final int STOPBITS_1 = 1;		// konstante für Stopbits 1
	public static final int PARITY_NONE = 0;	// konstante für Parität None
	
	String portName = "COM3";		// Default COMPort Name
	int baudrate;					// Übertragungsrate
	int dataBits;					// Anzahl Datenbits
	int stopBits;					// Anzahl Stopbits
	int parity;						// Paritäteinstellung
	
	
	int secondsRuntime = 20;		// Laufzeit in Sekunden
	
	
	// Konstruktor, übernimmt Portname und Portparameter
	public Serial (String portName, int baudrate, int dataBits, int stopBits, int parity)
	{
		this.portName = portName;
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		serialPortGeoeffnet = false;		// Serialport nicht geöffnet
	}
	
	
	// öffnet den Serialport und alle Ausgabe und Eingabestreams
	// gibt false zurück, wenn der Port bereits geöffnet ist
	// oder nicht geöffnet werden kann
	public boolean open(){
		
		// A second open() without close() returns false and keeps the existing port and streams.
		if(serialPortGeoeffnet){
			System.out.println("ClassSerial: Serialport bereits geoeffnet");
			return false;
		}
		
		// Serialport GetCommPort()
		try {
			serialPort = SerialPort.getCommPort(portName);
			// Parameter des Serialportobjektes: Übertragungsrate, Datenbits, Stopbits, Parität
			serialPort.setComPortParameters(baudrate, dataBits, stopBits, parity);
			
			// und jetzt öffnen . . .
			if(!serialPort.openPort()){
				System.out.println("Fehler bei openPort()");
				return false;
			}	
			// Lesen blockiert, bis Zeichen da sind (ohne Zeitlimit)
			serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);
		}
		catch(SerialPortInvalidPortException e){
			System.out.println("Ungültiger Portname: "+portName);
			return false;
			}
		outputStream = serialPort.getOutputStream();			// data streams
		inputStream = serialPort.getInputStream();
		// The reader decodes bytes with the platform default charset, the same one getBytes() uses
		// in write(String).
		bReader = new BufferedReader (new InputStreamReader (inputStream));	// BufferedReaderObjekt
		serialPortGeoeffnet = true;
		return true;		
	}
	
	
	//Serialport wird geschlossen
	public void close() {
		
		if(serialPortGeoeffnet){
			System.out.println("Serial: Schliesse Serialport");
			serialPort.closePort();
			// Clearing the flag lets open() build a new port object and new streams.
			serialPortGeoeffnet = false;
		}
		else
			System.out.println("Serial: Serialport bereits geschlossen");		
	}
	
	
	//Senden eines Datastring (mit String)
	public void write(String nachricht){
		if(!serialPortGeoeffnet)
			return;
		try{
			outputStream.write(nachricht.getBytes());
		}
		catch(IOException e){
			System.out.println("Serial: Fehler beim Senden");
		}	
	}
	
	//Senden von Daten mit Byte Array
	public void write(byte[] b, int len){
		if(!serialPortGeoeffnet)
			return;
		try{
			outputStream.write(b, 0, len);
		}
		catch(IOException e){
			System.out.println("ClassSerial: Fehler beim Senden");
		}
	}

	// Senden eines einzelnen Zeichens
	public void write (int zeichen){
		if(!serialPortGeoeffnet)
			return;
		try{
			// Only the low 8 bits of zeichen are sent.
			outputStream.write(zeichen);
		}
		catch(IOException e){
			System.out.println("Serial: Fehler beim Senden");
		}	
	}
	
	// Lesen eines einzelnen Zeichens
	public int read(){
		
		int value = -1;
		if(!serialPortGeoeffnet)
			return -1;
		try{
			while(inputStream.available() == 0);	// warte, bis 1 Zeichen im Puffer steht 
			value = inputStream.read();
		}
		catch(IOException e){
			System.out.println("Serial: Fehler beim Senden");
		}
		return value;
		
	}
	
	// Lesen eines ganzen Arrays von Zeichen (Bytes)
	public int read (byte[] b, int len){
		
		int length = -1;
		
		if(serialPortGeoeffnet){
			try{
				int isize = inputStream.available();
				// An empty buffer returns -1 at once instead of waiting for data.
				if(isize == 0)
					return -1;
				else{
					int anzahl = 0;
					// if gegen Array overflow
					if(len < isize)
						anzahl = len;
					else
						anzahl = isize;
					// nur die verfügbaren Zeichen lesen, höchstens len
					for(length = 0; length < anzahl; length++){
						// InputStream.read() yields 0..255 here, and the cast keeps those same 8
						// bits as a signed byte.
						b[length] = (byte)inputStream.read();	// cast für byte Array
					}
					return length;
				}
			}
			catch(IOException e){
				System.out.println("Serial: Fehler beim Lesen des Byte Arrays");
				return length;
			}
		}
		// default
		return length;
	}
	
	// Lesen einer ganzen Zeile
	public String readLine(){
		
		String line = null;
		
		try{
			// Relies on open() having created bReader; on an IOException null is returned,
			// as at the end of the stream.
			line = bReader.readLine();	// wartet auf das Zeilenende
		}
		catch(IOException e){
			System.out.println("Serial: Fehler beim Lesen einer Zeile");
		}
		return line;
	}
	
	// liefert den Zustand der Leitung CTS (Clear to send)
	public boolean isCTS(){
		// serialPort is only assigned inside open(), so the line getters and setters need open()
		// to have run first.
		return serialPort.getCTS();
	}
	
	// liefert den Zustand der Leitung DSR (Data set ready)
	public boolean isDSR(){
		return serialPort.getDSR();
	}
	
	public void setRTS(boolean b){
		
		if(b)
			serialPort.setRTS();
		else
			serialPort.clearRTS();
	}
	
	public void setDTR(boolean b){
		
		if(b)
			serialPort.setDTR();
		else
			serialPort.clearDTR();
	}
	
	// liefert die Anzahl der Zeichen, die im inputStream verfügbar sind
	public int dataAvailable(){
		
		int zeichen = 0;
		try{
			zeichen = inputStream.available();
		}
		catch(IOException e){
			System.out.println("Serial: Fehler beim Aufruf dataAvailable()");
		}	
		return zeichen;
	}
}
