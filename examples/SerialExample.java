import serialio.Serial;

// Beispiel: sendet eine Zeile und liest sie vom Loopback zurück
public class SerialExample {
	
	public static void main(String[] args){
		
		// Portname von der Kommandozeile, 9600 Baud 8N1
		Serial serial = new Serial(args[0], 9600, Serial.DATABITS_8, Serial.STOPBITS_1, Serial.PARITY_NONE);
		if(!serial.open()){
			System.out.println("Port konnte nicht geoeffnet werden: "+args[0]);
			return;
		}
		serial.write("Hallo Roboter\n");
		System.out.println("Empfangen: "+serial.readLine());	// wartet auf das Zeilenende
		serial.close();
	}
}
