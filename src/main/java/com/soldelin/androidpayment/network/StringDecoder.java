/*
 * Reads a whole stream as text, line by line, into one string that getContents and
 * toHumanReadableString both return. Each line gets a '\n' appended, so "\r\n" endings become '\n'
 * and a body without a final newline gains one. For example, "a\r\nb" becomes "a\nb\n". The reader
 * uses the platform default charset, because no charset is given.
 */
package com.soldelin.androidpayment.network;

import com.soldelin.androidpayment.PaymentLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StringDecoder implements Decodeable<StringDecoder> {

    private String contents;

    private final String TAG = StringDecoder.class.getSimpleName();

    @Override
    public StringDecoder createCopy(){
        // The copy starts with no contents.
        return new StringDecoder();
    }

    @Override
    public void decode(InputStream inputStream) throws DecodeException, IOException {

        PaymentLog.v(TAG, "string decoder decode");

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        String inputLine;
        StringBuilder content = new StringBuilder();
        // readLine removes the line terminator, and the loop adds '\n' back.
        while ((inputLine = in.readLine()) != null) {
            content.append(inputLine + '\n');
        }
        // An empty stream gives an empty string, and contents stays null until decode runs.
        contents = content.toString();

    }
    public String getContents() {
        return contents;
    }
    @Override
    public String toHumanReadableString() {
        return contents;
    }
}
