package com.e1c.mobile;

/**
 * Reads the fixed 82-byte ~HS response (three STX..ETX CR LF strings) from the ZPL printer and always wakes
 * whoever waits on LOCK.
 */
public final class PrinterResponseReader extends Thread {
	public final PrinterDriverZPL driver;
	public final int responseLength = 82;
	public final int maxAttempts = 1000;

	public PrinterResponseReader(PrinterDriverZPL driver) {
		this.driver = driver;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[responseLength];
		int sleepCount = 0;
		try {
			// Polls every 10 ms for up to 1000 tries, about 10 s, before giving up.
			while (driver.input.available() == 0) {
				if (sleepCount >= maxAttempts)
					break;
				++sleepCount;
				sleep(10L);
			}
			if (driver.input.available() != 0) {
				int position = 0;
				// Reads exactly responseLength bytes once any byte is available.
				do {
					byte[] temp = new byte[1];
					driver.input.read(temp, 0, 1);
					buffer[position++] = temp[0];
				} while (position != responseLength);
				driver.response = buffer.clone();
			}
			// Notifying on both the success and exception paths keeps the waiter from blocking
			// when no response arrives.
			synchronized (PrinterDriverZPL.LOCK) {
				PrinterDriverZPL.LOCK.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
			synchronized (PrinterDriverZPL.LOCK) {
				PrinterDriverZPL.LOCK.notify();
			}
		}
	}
}
