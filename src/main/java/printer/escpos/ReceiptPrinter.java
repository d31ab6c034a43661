/*
 * Prints one taxi receipt on a Bluetooth ESC/POS printer. print() fetches the socket's output
 * stream into the shared stream field and waits a second. It then sends code-page and font setup,
 * a header built from Settings2 values, the receipt's non-empty fare lines, the formatted total,
 * trip times and addresses, and the receipt number, and finally flushes. printLine and feedLine
 * write through that same field, so they only work after print has assigned it. Write errors
 * inside printLine, feedLine and printLeftRight are printed and swallowed, so one failed write
 * does not stop the rest of the receipt.
 */
package printer.escpos;

import app.fare.TaxiReceipt;
import app.prefs.Settings2;

import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.syrazo.trippi.quarotec.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Writes one taxi receipt as ESC/POS bytes. Each instance keeps its own socket; stream is static,
 * so all instances share it.
 */
public class ReceiptPrinter
{
    private BluetoothSocket socket;
    private static OutputStream stream;
    static final Charset charset = StandardCharsets.UTF_8;
    /**
     * Set on every print call, including to null, and read only by print.
     */
    private TaxiReceipt receipt;
    /**
     * Source of the settings, the string resources and the toast shown when no socket is set.
     */
    private Context context;



    public ReceiptPrinter(Context m, BluetoothSocket socket)
    {
        this.context = m;
        // Each instance prints through the socket it was constructed with.
        this.socket = socket;
    }

    /**
     * Replaces each listed accented letter with its plain ASCII letter, one full-string pass per
     * pair, and leaves every other character unchanged. For example, "Žluťoučký" becomes
     * "Zlutoucky". A null argument throws NullPointerException at the first replace.
     */
    private  String stripAccents(String s) {
        s= s.replace('á','a');
        s= s.replace('ä','a');
        s= s.replace('å','a');
        s= s.replace('ö','o');
        s= s.replace('č','c');
        s= s.replace('ď','d');
        s= s.replace('é','e');
        s= s.replace('ě','e');
        s= s.replace('í','i');
        s= s.replace('ň','n');
        s= s.replace('ó','o');
        s= s.replace('ř','r');
        s= s.replace('š','s');
        s= s.replace('ť','t');
        s= s.replace('ú','u');
        s= s.replace('ů','u');
        s= s.replace('ý','y');
        s= s.replace('ž','z');

        s= s.replace('Ä','A');
        s= s.replace('Å','A');
        s= s.replace('Ö','O');
        s= s.replace('Á','A');
        s= s.replace('Č','C');
        s= s.replace('Ď','D');
        s= s.replace('É','E');
        s= s.replace('Ě','E');
        s= s.replace('Í','I');
        s= s.replace('Ň','N');
        s= s.replace('Ó','O');
        s= s.replace('Ř','R');
        s= s.replace('Š','S');
        s= s.replace('Ť','T');
        s= s.replace('Ú','U');
        s= s.replace('Ů','U');
        s= s.replace('Ý','Y');
        s= s.replace('Ž','Z');


        return s;
    }


    /**
     * Writes one 0x0A byte. printLine already ends with this call, so each extra feedLine after a
     * printLine in print adds one blank line.
     */
    private void feedLine()
    {


        try
        {
            stream.write(EscPosCommands.LINE_FEED);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    private String printLeftRight(String left, String right)
    {
        String text = left + right;

        try
        {
            // Sets mode byte 0x20, the same bytes as FONT_DOUBLE_WIDTH; the row keeps that mode
            // until the next printLine writes its own.
            stream.write(new byte[]{0x1B, 0x21, 0x20});
            stream.write(EscPosCommands.JUSTIFY_CENTER);

            // Padding only fills the text up to 15 characters. For example, "EUR" and "12.50" (8
            // characters) get 7 spaces and become "EUR       12.50". At 15 or more characters the
            // two parts are joined with no space between them.
            if (text.length() < 15)
            {
                int pad = 15 - (left.length() + right.length());
                text = left + new String(new char[pad]).replace("\0", " ") + right;
            }

            stream.write(text.getBytes(charset));
            // write(int) sends the low byte, 10, a line feed, instead of calling feedLine.
            stream.write((byte)10);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // The padded text is returned, but print does not use it.
        return text;
    }

    public void print(TaxiReceipt receipt1)
    {
        receipt = receipt1;
        // A null receipt returns before any setting is read or any byte is sent.
        if (receipt == null)
        {
            return;
        }

        new Gson().toJson(receipt);


        Settings2 cfg= new Settings2(context, "SyrazoQuarotec");

        // Without a socket a toast is shown and nothing is written; the static stream keeps
        // whatever value it had before.
        if (socket == null)
        {
            Toast.makeText(context, "Not printetter selected", Toast.LENGTH_LONG).show();
            return;
        }

        // This first fetch only prints a failure. The stream is fetched again after the pause
        // inside the main try, where an IOException ends printing through the outer catch.
        stream = null;
        try
        {
            stream = socket.getOutputStream();
        }
        catch (IOException e)
        {

            e.printStackTrace();
        }

        try
        {
            // Pauses the calling thread for one second before the first byte; an interrupt is
            // printed and printing continues.
            Thread.sleep(1000);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        try
        {
            stream= socket.getOutputStream();

            // Three setup writes: code page 2, then two ESC ! modes. The last one, FONT_SMALL,
            // wins, and each printLine then replaces it with its own mode.
            stream.write(EscPosCommands.CODE_PAGE_2);
            byte[] japan = {0x1B, 0x21, 3};
            stream.write(japan);
            stream.write(EscPosCommands.FONT_SMALL);
            feedLine();
            // Size index 3 writes mode 16, the same bytes as FONT_DOUBLE_HEIGHT, and the line is
            // centred.
            printLine("<<<" + context.getString(R.string.taxireceipe) + ">>>", 3, 1);
            feedLine();
            feedLine();

            String desc = cfg.getStringValue("taxicoinfo", false);
            printLine(desc, 1, 1);

            feedLine();
            feedLine();

            String driverInfo = context.getString(R.string.taxi_no) + " :  " + cfg.getStringOr("taxiid", "00000");
            printLine(driverInfo + " " + context.getString(R.string.register_no) + " : " + cfg.getStringValue("vechileid", false), 1, 1);
            feedLine();
            printLine(context.getString(R.string.driver) + " : " + cfg.getStringOr("taxidriver", "00000"), 1, 1);
            feedLine();
            feedLine();
            // Replaces 32 NUL characters with '.', giving a 32-dot rule printed in mode 3.
            String dots = new String(new char[32]).replace("\0", ".");
            printLine(dots, 0, 1);

            feedLine();
            feedLine();

            // Each optional line prints only when it is non-empty. A null from any of these
            // getters or fields throws NullPointerException, which the IOException catch does not
            // handle, so it leaves print after the bytes already written.
            String ll= receipt.getLine1();
            if ( ll.length()>0 ) {
                printLine(ll, 1, 0);
                feedLine();
            }

            String airport = receipt.airportRoute;
            if ( airport.length()>0 ) {
                printLine(airport, 1, 0);
                feedLine();
            }

            ll= receipt.getLine2();
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }

            if ( receipt.getLine3().length()>0) {
                printLine(receipt.getLine3(), 1, 0);
                feedLine();
            }
            if ( receipt.distanceDiscountText.length()>0) {
                printLine(receipt.distanceDiscountText, 1, 0);
                feedLine();
            }

            ll= receipt.extra1;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }

            ll= receipt.extra2;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }
            ll= receipt.extra3;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }
            ll= receipt.extra4;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }
            ll= receipt.extra5;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }
            ll= receipt.extra6;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }
            ll= receipt.extra7;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }
            ll= receipt.extra8;
            if ( ll.length()>0 ) {
                printLine(ll , 1, 0);
                feedLine();
            }




            if ( receipt.getLine4().length()>0) {
                printLine(receipt.getLine4(), 1, 0);
                feedLine();
            }

            if ( receipt.getLine6().length()>0) {
                printLine(receipt.getLine6(), 1, 0);
                feedLine();
            }
            feedLine();

            if ( receipt.getTipLine().length()>0 ) {
                printLine(receipt.getTipLine(), 1, 0);
                feedLine();
            }
            if ( receipt.discountLine.length()>0 ) {
                printLine(receipt.discountLine, 1, 0);
                feedLine();
            }
            feedLine();

            dots = new String(new char[32]).replace("\0", ".");
            printLine(dots, 0, 1);
            feedLine();
            feedLine();

            String l5= receipt.getLine5() + cfg.getStringOr("taxicurrency", "EUR");
            printLine(l5, 1, 1);

            feedLine();
            feedLine();

            printLine(context.getString(R.string.total), 2, 0);

            feedLine();
            // Locale.US forces a dot and two decimals whatever the device locale. For example,
            // 12.5 becomes "12.50" and 3.456 becomes "3.46".
            printLeftRight(cfg.getStringOr("taxicurrency", "EUR"), String.format(Locale.US, "%.2f", receipt.totalPriceIncludeAll));



            feedLine();

            feedLine();

            printLine(context.getString(R.string.departure) + ":", 1, 1);

            feedLine();
            String date = receipt.getStartDate();
            feedLine();
            printLine(date, 1, 1);
            feedLine();

            printLine(" " +receipt.getStartAddress(), 1, 1);
            feedLine();
            printLine(" -> ", 1, 0);
            feedLine();
            printLine(context.getString(R.string.destination) + ":", 1, 1);
            feedLine();

            printLine(receipt.getEndDate(), 1, 1);
            feedLine();
            printLine(receipt.getEndAddress(), 1, 1);
            feedLine();
            feedLine();

            printLine(receipt.extraInfo, 1, 1);

            feedLine();
            feedLine();

            printLine(context.getString(R.string.thanks) , 2, 1);

            String free = cfg.getStringOr("freefield", "");
            // Requires at least two characters, so neither a one-character free field nor the
            // empty default is printed.
            if (free.length() > 1)
            {
                feedLine();
                feedLine();
                printLine(free, 2, 1);
            }

            feedLine();
            feedLine();
            // Prints the receipt number in size index 0, then four feeds; flush pushes the
            // buffered bytes to the socket.
            printLine(receipt.getReceiptNo(), 0, 1);
            feedLine();
            feedLine();
            feedLine();
            feedLine();
            stream.flush();
        }
        catch (IOException e)
        {
            e.printStackTrace();

            Log.e("PRINT", e.toString());
        }
    }

    // print line with font size index 0-3
    // alignment 0 left, 1 center, 2 right


    public void printLine(String msg, int footerIndex, int alignment)
    {
        // Writes one ESC ! mode byte, one alignment, then the accent-stripped text and a line
        // feed. footerIndex maps to mode bytes 0→3, 1→8, 2→32 and 3→16, so 2 matches
        // FONT_DOUBLE_WIDTH and 3 matches FONT_DOUBLE_HEIGHT. A footerIndex or alignment outside
        // its cases writes nothing for that setting, and the printer keeps the previous one.
        String stripped = stripAccents(msg);  // strip accents

        byte[] mButton = new byte[]
                {
                        0x1B, 0x21, 3
                };
        byte[] mButton1 = new byte[]
                {
                        0x1B, 0x21, 8
                };
        byte[] mButton2 = new byte[]
                {
                        0x1B, 0x21, 32
                };
        byte[] mButton3= new byte[]
                {
                        0x1B, 0x21, 16
                };

        try
        {
            switch (footerIndex)
            {
                case 0:
                    stream.write(mButton);
                    break;
                case 1:
                    stream.write(mButton1);
                    break;
                case 2:
                    stream.write(mButton2);
                    break;
                case 3:
                    stream.write(mButton3);
                    break;
            }

            switch (alignment)
            {
                case 0:
                    stream.write(EscPosCommands.JUSTIFY_LEFT);
                    break;

                case 1:
                    stream.write(EscPosCommands.JUSTIFY_CENTER);
                    break;
                case 2:
                    stream.write(EscPosCommands.JUSTIFY_RIGHT);
                    break;
            }


            // getBytes() uses the platform default charset, not the UTF-8 charset field used by
            // printLeftRight.
            stream.write(stripped.getBytes());
            feedLine();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
