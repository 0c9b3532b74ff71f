package app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CityGameTest {

	/** The money record and the city values are stored as 4 bytes; the top byte must survive. */
	@Test
	public void moneyRecordRoundTripKeepsTopByteAndSign() {
		// 99999 is the money cap, 0x12345678 needs its top byte and -250 needs its sign.
		assertEquals(99999, CityGame.readIntAt(CityGame.intToBytes(99999)));
		assertEquals(0x12345678, CityGame.readIntAt(CityGame.intToBytes(0x12345678)));
		assertEquals(-250, CityGame.readIntAt(CityGame.intToBytes(-250)));
	}
}
