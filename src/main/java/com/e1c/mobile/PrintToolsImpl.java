/*
 * Static entry points that drive a PCL3 or ZPL printer over a Bluetooth or TCP link and report
 * each outcome as an integer code. connectToPrinter picks the driver and opens or reuses the link
 * held in BluetoothDiscovery.lastConnection. startPrinting hands that link's streams to the
 * driver, sendImageToPrinter sends each bitmap, newPage ends a page, and endPrinting finishes the
 * job and closes the link. The driver, paper size and link are static state shared by every call,
 * so the calls all act on a single job.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

class PrintToolsImpl
{
    /**
     * Driver chosen by the last connectToPrinter call; every method below dispatches to it, so
     * connectToPrinter has to run first.
     */
    public static PrinterProtocol driver;
    /**
     * Paper size code stored by connectToPrinter and passed to transferData by startPrinting; the
     * PCL3 driver maps it to a page size and the ZPL driver ignores it.
     */
    public static int paperSize;

    public static boolean connectToPrinter(
            String macAddressOrHost,
            String host,
            int port,
            int connectionType,
            int paperSize,
            int driver)
    {
        // Stored before the driver code is checked, so an unknown driver value still updates the
        // paper size while returning false and keeping the previous driver.
        PrintToolsImpl.paperSize = paperSize;

        boolean result = false;

        if (driver == 0)
        {
            PrinterDriverPCL3 pcl3 = new PrinterDriverPCL3();
            pcl3.output = null;

            PrintToolsImpl.driver = pcl3;
        }
        else if (driver == 1)
        {
            PrinterDriverZPL zpl = new PrinterDriverZPL();
            zpl.output = null;
            zpl.input = null;
            zpl.response = null;

            PrintToolsImpl.driver = zpl;
        }
        else
            return result;

        // A connectionType other than 0 or 1 leaves this null, so the method returns false, though
        // the driver chosen above has already replaced the previous one.
        StreamConnection connection = null;

        try
        {
            // Both connection types take the address from the second argument
            if (connectionType == 0)
                connection = new BluetoothConnection(host);
            else if (connectionType == 1)
            {
                TcpConnection tcpConnection = new TcpConnection();
                tcpConnection.socket = null;
                tcpConnection.host = host;
                tcpConnection.port = port;

                connection = tcpConnection;
            }

            if (connection != null)
            {
                StreamConnection lastConnection =
                        BluetoothDiscovery.lastConnection;
                // An equal connection that is still open is reused; otherwise the old link is closed
                // first.
                if (lastConnection == null || !lastConnection.isConnected()
                        || !lastConnection.equals(connection))
                {
                    if (lastConnection != null)
                    {
                        try
                        {
                            lastConnection.close();
                        }
                        catch (BluetoothException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    // The new connection becomes the shared lastConnection only when it reports
                    // itself connected; otherwise result stays false.
                    if (connection.isConnected())
                    {
                        BluetoothDiscovery.lastConnection = connection;

                        result = true;
                    }
                }
                else
                    result = true;
            }
        }
        catch (Exception e)
        {}

        // Any exception thrown while building or checking the connection is swallowed, which
        // yields false here.
        return result;
    }

    public static int startPrinting()
    {
        try {
            // The driver receives streams opened from the shared connection, or null when there is
            // none; both drivers then throw code 4 for a null output stream.
            driver.transferData(
                    paperSize,
                    BluetoothDiscovery.lastConnection == null ?
                            null : BluetoothDiscovery.lastConnection.openOutputStream(),
                    BluetoothDiscovery.lastConnection == null ?
                            null : BluetoothDiscovery.lastConnection.openInputStream());
        }
        catch (BluetoothException e)
        {
            // A driver failure is returned as its numeric code and 0 means success; every method
            // below follows the same convention.
            return e.code;
        }

        return 0;
    }

    public static int sendImageToPrinter(Bitmap image)
    {
        try {
            driver.printBitmap(image);
        }
        catch (BluetoothException e)
        {
            return e.code;
        }

        return 0;
    }

    public static int newPage()
    {
        try {
            // The driver's close ends the current page: PCL3 writes a form feed, while ZPL prints
            // all images downloaded so far as one label and deletes them.
            driver.close();
        }
        catch (BluetoothException e)
        {
            return e.code;
        }

        return 0;
    }

    public static int endPrinting()
    {
        try {
            // The driver's open finishes the job before the link is dropped: PCL3 ends raster
            // graphics, resets and flushes, and ZPL prints any pending images, checks status and
            // flushes.
            driver.open();

            StreamConnection lastConnection =
                    BluetoothDiscovery.lastConnection;
            if (lastConnection != null)
                lastConnection.close();
        }
        catch (BluetoothException e)
        {
            return e.code;
        }

        return 0;
    }

    public static int disconnectLastConnection()
    {
        try
        {
            StreamConnection lastConnection =
                    BluetoothDiscovery.lastConnection;
            if (lastConnection != null)
                lastConnection.close();
        } catch (BluetoothException e)
        {
            return e.code;
        }

        return 0;
    }

    public static int startSearchingPrinters(long timeout)
    {
        try
        {
            // Failures while starting discovery come back as the exception code, just as in the
            // print calls.
            BluetoothDiscovery.startDiscovery(timeout);
        }
        catch (BluetoothException e)
        {
            return e.code;
        }

        return 0;
    }
}
