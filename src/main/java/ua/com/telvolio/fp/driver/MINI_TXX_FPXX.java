/*
 * Builds command frames for a fiscal register, queues them, sends them one at a time from a
 * background task, and checks and decodes the replies. Every public command method only assembles
 * a frame through addPackage and createPackage: ID byte, two-byte little-endian LEN, two-byte
 * command, data, and a two-byte CRC over everything before it. send() hands a snapshot of
 * mPackages to SendTask, which calls readResponse for each package in queue order and stops
 * sending after the first one that fails. readResponse sorts incoming frames by their first byte:
 * ACK0 finishes a package, ACK1 and ACK2 restart the wait (ACK2 also sends a NEXT request), and
 * NAC0 or NAC1 record an error. The report methods queue a table read ahead of the report frame
 * and, through a listener on that read, rewrite the report frame's bytes and CRC, so the queue
 * order matters.
 */
package ua.com.telvolio.fp.driver;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import ua.com.telvolio.fp.CRC;
import ua.com.telvolio.fp.OnSendListener;
import ua.com.telvolio.fp.Package;
import ua.com.telvolio.fp.Response;

/**
 * Драйвер для фискальных регистраторов MINI_TXX_FPXX
 */
public class MINI_TXX_FPXX extends BaseDriver {

    private static final String LOG_TAG = "dLog-MINI_TXX_FPXX";

    /**
     * Calls setBAUD with the base class's current speed so mByteDuration and mTimeout are computed
     * before any frame is sent.
     */
    public MINI_TXX_FPXX(InputStream is, OutputStream os) {
        super(is, os);
        setBAUD(getBAUD());
    }


    /* команды */
    private static final byte[] CMD_EMPTY                    = {0x00, 0x00};
    /**
     * NAC0 replies carry this code instead of the code of the command that was sent, and isNAC0
     * matches replies against it.
     */
    private static final byte[] CMD_ERROR                    = {'E', 'R'};
    private static final byte[] CMD_CHECK_STATUS             = {'G', 'S'};
    private static final byte[] CMD_LINE_FEED                = {'L', 'F'};
    private static final byte[] CMD_MONEY_IN_OUT             = {'O', '6'};
    /**
     * One command code serves every report. The first data byte picks the variant: 0x00 in
     * printXReport, 0x01 in printZReport, and 0x10 or 0x11 in printPeriodReport.
     */
    private static final byte[] CMD_PRINT_XZ_XZPERIOD_REPORT = {'O', 'C'};
    private static final byte[] CMD_REGISTER_AS              = {'O', 'B'};
    private static final byte[] CMD_SET_DATE                 = {'9', '2'};
    private static final byte[] CMD_SET_TIME                 = {'9', '0'};
    private static final byte[] CMD_GET_DATE_TIME            = {'9', '1'};
    private static final byte[] CMD_RESET                    = {'O', 'A'};
    private static final byte[] CMD_PUT_PRODUCT              = {'3', '0'};
    private static final byte[] CMD_PUT_EXCISE_STAMP         = {'E', '5'};
    private static final byte[] CMD_GET_PRODUCT_LIST         = {'5', '7'};
    private static final byte[] CMD_OPEN_RECEIPT             = {'O', '8'};
    private static final byte[] CMD_SALE_PRODUCT             = {'O', '1'};
    private static final byte[] CMD_CLOSE_RECEIPT            = {'O', '2'};
    private static final byte[] CMD_CANCEL_RECEIPT           = {'O', '4'};
    /**
     * The report methods send these two codes as a bracket: a 04 read, then a 01 table read whose
     * reply feeds the report frame, then another 04 read.
     */
    private static final byte[] CMD_CONFIG_READ_TABLES_FP    = {'0', '4'};
    private static final byte[] CMD_CONFIG_READ_TABLES       = {'0', '1'};
    private static final byte[] CMD_REMOVE_PRODUCT           = {'3', '1'};

     /* битовые маски */
    private static final byte B_00000000 = (byte)0x00;
    /**
     * The masks below are used both to set flag bits in outgoing data and to test status bits in
     * replies.
     */
    private static final byte B_00000001 = (byte)0x01;
    private static final byte B_00000010 = (byte)0x02;
    private static final byte B_00000100 = (byte)0x04;
    private static final byte B_00001000 = (byte)0x08;
    private static final byte B_00010000 = (byte)0x10;
    private static final byte B_00100000 = (byte)0x20;
    private static final byte B_01000000 = (byte)0x40;
    private static final byte B_10000000 = (byte)0x80;

    /* идентификаторы начала пакета */
    private static final byte ID_NEXT = (byte)0x0C;
    /**
     * ID_REQ starts every ordinary request. requestNext sends ID_NEXT after an ACK2,
     * cancelLastOperation sends ID_CAN, and repeatLast and resetError send ID_REP.
     */
    private static final byte ID_REQ  = (byte)0x1B;
    private static final byte ID_CAN  = (byte)0x18;
    private static final byte ID_REP  = (byte)0x05;

    /* идентификаторы пакета ответа */
    private static final byte ID_ACK0 = (byte)0x06;
    /**
     * readResponse treats ACK0 as the final answer, treats ACK1 and ACK2 as intermediate replies
     * that restart the timeout, and treats NAC0 and NAC1 as error replies.
     */
    private static final byte ID_NAC1 = (byte)0x04;
    private static final byte ID_NAC0 = (byte)0x15;
    private static final byte ID_ACK1 = (byte)0x16;
    private static final byte ID_ACK2 = (byte)0x1D;


    /**
     * Every text going to or coming from the device passes through this charset: product names,
     * excise stamps, cash comments, reset text and decoded product names.
     */
    private static final String CHARSET_NAME = "CP1251";

    /** Базовый интервал в мсек, зависит от скорости порта */
    private static double mByteDuration;

    /** Время ожидания ответа, мсек */
    private static int mTimeout;

    /**Пакеты */
    private ArrayList<Package> mPackages = new ArrayList<Package>();
    /** Состояние ФР */
    private int    mGoodsRecUsed = 0;
    /**
     * decodeCheckStatus is the only code that sets these fields, and it resets them first. They
     * therefore reflect the last status reply. mReceiptStatus is 0 when the receipt is closed, 1
     * when it is open for sales and 2 when it is open for payment only.
     */
    private int    mReceiptStatus = 0;
    private boolean mShiftActive = false;
    private boolean mReceiptReturn = false;

    @Override
    public int getGoodsRecUsed() {
        return mGoodsRecUsed;
    }

    @Override
    public int getReceiptStatus() {
        return mReceiptStatus;
    }

    public boolean isReceiptReturn() {
        return mReceiptReturn;
    }

    /**
     * Устанавливает скорость порта и пересчитывает время ожидания ответа.
     */
    @Override
    public void setBAUD(int BAUD) {
        // The byte duration is 550000/BAUD ms and the reply timeout is 50 times that. At 9600 baud
        // this gives 57.29 ms and (int)2864.58 = 2864 ms; at 115200 it gives 4.77 ms and 238 ms.
        // Both fields are static, so every instance uses the values from the most recent setBAUD
        // call.
        super.setBAUD(BAUD);
        mByteDuration  = (1000.0/BAUD) * 550;
        mTimeout = (int)(mByteDuration * 50);
    }

    @Override
    public void clear(){
        // Drops all queued frames. onPostExecute calls this after every send, whatever the
        // outcome, so commands must be queued again before the next send.
        mPackages.clear();
    }

    @Override
    public void setDate(int year, byte month, byte day){
        byte[] b_bit = intToBytes(year, 2);
        byte low  = b_bit[0];
        byte high = b_bit[1];

    }


    @Override
    public void setTime(byte hour, byte min, byte sec){
        // The data order is seconds, minutes, hour, the reverse of the parameter order.
        // decodeDateTime reads a reply in the same order.
        addPackage(new byte[] {ID_REQ}, CMD_SET_TIME, new byte[] {sec, min, hour});
    }

    @Override
    public void getDateTime(){
        // Sends no data. decodeResponse passes the reply to decodeDateTime.
        addPackage(new byte[] {ID_REQ}, CMD_GET_DATE_TIME, new byte[0]);
    }

    @Override
    public void repeatLast(){
        // With an empty command, createPackage writes no command bytes, LEN counts only the one
        // data byte, and the data sits directly after LEN. The frame is 05 01 00 00 followed by
        // the two CRC bytes, six bytes in all.
        addPackage(new byte[] {ID_REP}, new byte[0], new byte[] {0x00});
    }

    @Override
    public void resetError(){
        // Uses the ID_REP start byte with CMD_RESET and the data byte 0x01. decodeResponse passes
        // the reply to decodeResetError.
        addPackage(new byte[] {ID_REP}, CMD_RESET, new byte[] {0x01});
    }


    /**
     * Turns one reply to command 57 into a semicolon-separated line. Each field is added only when
     * the data is long enough to hold it. The offsets follow the 70-byte layout that putProduct
     * sends: code 0-3, flags 4, count 5, a 4-byte value 6-9, an 8-byte value 10-17, name 18-65 and
     * a 4-byte value 66-69. Numeric fields are padded on the right with spaces to widths 6, 2, 9,
     * 13 and 9.
     */
    private String decodeProductList(ArrayList<Byte> data){
        String str = "";
        if(data.size() >= 4){ /* код товара */
            byte[] buff = new byte[4];
            for(int i=0; i< buff.length; i++){
                buff[i] = data.get(i);
            }
            // The code is read little-endian, so the bytes 39 30 00 00 give 12345, which becomes
            // "12345 ;" after padding.
            str += parseInt(buff);
            while (str.length() < 6){ str += " "; }
            str += ";";
        }
        if(data.size() >= 5){
            byte flags = data.get(4);
            // An empty column comes first. Bits 6 to 3 of the flags each become a 1 or 0 column,
            // and the low three bits become a number from 0 to 7; bit 7 is not output. For flags
            // 0x55 the result is " ;1;0;1;0;5;".
            str += " ;";
            if((flags & B_01000000) == B_01000000){ str += "1;"; } else {str += "0;";}
            if((flags & B_00100000) == B_00100000){ str += "1;"; } else {str += "0;";}
            if((flags & B_00010000) == B_00010000){ str += "1;"; } else {str += "0;";}
            if((flags & B_00001000) == B_00001000){ str += "1;"; } else {str += "0;";}
            str += ((flags & B_00000100) | (flags & B_00000010) | (flags & B_00000001)) + ";";
        }
        if(data.size() >= 6){
            String field = "" + (int)data.get(5);
            while (field.length()<2){ field += " "; }
            str += field + ";";
        }
        if(data.size() >= 10){
            String field = "" + parseInt(data.get(6), data.get(7), data.get(8), data.get(9));
            while (field.length()<9){ field += " "; }
            str += field + ";";
        }
        if(data.size() >= 18){
            // The eight bytes from offset 10 are read little-endian into a long.
            String field = "" + parseLong(data.get(10), data.get(11), data.get(12), data.get(13),
                    data.get(14), data.get(15), data.get(16), data.get(17));
            while (field.length()<13){ field += " "; }
            str += field + ";";
        }
        if(data.size() >= 66){/* название товара */
            // The 48 name bytes are decoded as CP1251, including any zero padding that putProduct
            // left, which shows up as NUL characters. If CP1251 is not available, the platform's
            // default charset is used instead.
            byte[] buff = new byte[48];
            for(int i=0; i<buff.length; i++) buff[i] = data.get(i+18);
            try {
                str += new String(buff, 0, buff.length, CHARSET_NAME);
            }catch (UnsupportedEncodingException ex){
                ex.printStackTrace();
                str += new String(buff);
            }
            str += ";";
        }
        if(data.size() >= 70){
            String field = "" + parseInt(data.get(66), data.get(67), data.get(68), data.get(69));
            while (field.length()<9){ field += " "; }
            str += field + ";";
        }
        return str;
    }

    /**
     * Разбор ответа команды Сбросить ошибку
     * @param data данные ответа
     * @return описание результата
     */
    private String decodeResetError(ArrayList<Byte> data){
        // The first data byte is an error code whose text comes from
        // MINI_TXX_FPXX_NAC1_ERROR_LIST. Up to 30 of the following bytes are decoded as CP1251
        // text. With 40 data bytes, bytes 1 to 30 are decoded and the last 9 are ignored.
        String str = "Результаты обработки команды Сбросить ошибку\n";
        int size = data.size();
        if(size > 0){
            byte err = data.get(0);
            str += MINI_TXX_FPXX_NAC1_ERROR_LIST.getErrorDescription(err) + "\n";
        }
        if(data.size() > 1){
            size = data.size() - 1;
            // The cap limits the text to 30 bytes however long the reply is.
            if(size > 30) size = 30;
            byte[] buff = new byte[size];
            for(int i=0; i<buff.length; ++i){
                buff[i] = data.get(i+1);
            }
            try {
                str += new String(buff, CHARSET_NAME) + "\n";
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return str;
    }

    /**
     * Запрос диапазона кодов товаров
     */
    @Override
    public void getProductList(int startCode, int endCode){

        // Both codes are clamped to 1..999999, and the end is raised to the start if it is lower.
        // (500, 20) becomes 500..500, and (0, 2000000) becomes 1..999999. The data is the start,
        // then the end, each as 4 bytes low byte first.
        byte[] ID = new byte[] { ID_REQ };
        byte[] CMD = CMD_GET_PRODUCT_LIST;
        byte[] CMD_DATA = new byte[8];
        int start = startCode > 999999 ? 999999 : startCode;
        start = start < 1 ? 1 : start;
        byte[] buff = intToBytes(start, 4);
        for(int i=0; i< buff.length; i++){
            CMD_DATA[i] = buff[i];
        }
        int end = endCode > 999999 ? 999999 : endCode;
        end = end < 1 ? 1 : end;
        // This line raises the end to the start when it is lower, so the device never receives an
        // end code below the start code.
        end = end >= start ? end : start;
        buff = intToBytes(end, 4);
        for(int i=0; i<buff.length; i++){
            CMD_DATA[i+4] = buff[i];
        }

        addPackage(ID, CMD, CMD_DATA);
    }


    /**Записывает товар.*/
    @Override
    public void putProduct(int codeProd, String nameProd, boolean isDepartment, boolean isCashier, boolean isReturnNDS,
                           boolean isReturnExcise, int groupProd, int countProd, int price_bit_1,
                           long price_bit_2, int exciseData, boolean isViewData){

        // The data is 70 bytes: code 0-3, flags 4, count 5, price_bit_1 6-9, price_bit_2 10-17,
        // name 18-65, excise 66-69. decodeProductList reads these same offsets.
        byte[] ID = new byte[]{ID_REQ};
        byte[] CMD = CMD_PUT_PRODUCT;
        byte[] CMD_DATA = new byte[70];

        // When isReturnExcise is false the excise value is multiplied by 1000, so 20 becomes
        // 20000. When it is true the value is sent unchanged.
        int excise = !isReturnExcise ? exciseData * 1000 : exciseData;
        int n = 0;

        /* код товара, 4 байта */
        int code = codeProd > 999999 ? 999999 : codeProd;
        code = code < 1 ? 1 : code;
        byte[] buff = intToBytes(code, 4);
        for (byte mBuff : buff) CMD_DATA[n++] = mBuff;

        /* байт флагов */
        byte byte01 = isViewData ? B_10000000 : B_00000000;
        // Flag bits: 7 is isViewData, 6 is isDepartment, 5 is set when isCashier is false, 4 is
        // set when isReturnNDS is false, 3 is isReturnExcise, and 0-2 hold the group. With
        // isViewData true, isCashier true, isReturnNDS false, isDepartment and isReturnExcise
        // false, and group 3, the byte is 0x80|0x10|0x03 = 0x93.
        if (isDepartment) {
            byte01 = (byte) (byte01 | B_01000000);
        }

        if (!isCashier) {
            byte01 = (byte) (byte01 | B_00100000);
        }

        if (!isReturnNDS) {
            byte01 = (byte) (byte01 | B_00010000);
        }

        if (isReturnExcise) {
            byte01 = (byte) (byte01 | B_00001000);
        }

        // Only groups 0 to 5 are written. Any other value leaves the low bits at 0, even 6 and 7,
        // which would fit in three bits.
        if(groupProd >= 0 && groupProd <= 5){
            byte01 = (byte) (byte01 | groupProd);
        }
        CMD_DATA[n++] = byte01;

        /* 1 байт, при значении вне диапазона остаётся 0 */
        if(countProd >= 0 && countProd <= 63){
            CMD_DATA[n] = (byte) countProd;
        }
        // n advances whether or not the count was written, so the later fields keep their fixed
        // offsets.
        n++;

        /* 4 байта */
        buff = intToBytes(price_bit_1, 4);
        for (byte mBuff : buff) CMD_DATA[n++] = mBuff;

        /* 8 байт */
        buff = longToBytes(price_bit_2, 8);
        for (byte aBuff : buff) CMD_DATA[n++] = aBuff;

        /* название товара, до 48 байт */
        try {
            // The name is encoded as CP1251 and at most 48 bytes are copied, so longer names are
            // cut. Shorter names leave the rest of the field as the zero bytes the new array
            // started with.
            buff = nameProd.getBytes(CHARSET_NAME);
            int d = 0;
            for (byte aBuff : buff) {
                if (d >= 48) break;
                CMD_DATA[n + d] = aBuff;
                d++;
            }
        } catch (UnsupportedEncodingException ex) {
            // If encoding fails, the whole 48-byte name field stays zero and the frame is still
            // queued.
            ex.printStackTrace();
        }
        /* поле названия всегда занимает 48 байт */
        n += 48;

        // The excise value fills offsets 66 to 69, the last four bytes of the 70-byte data.
        buff = intToBytes(excise, 4);
        for(int i=0; i<buff.length; i++){
            CMD_DATA[n + i] = buff[i];
        }

        addPackage(ID, CMD, CMD_DATA);
    }

    @Override
    public void printExciseStamp(String stamp){

        // The stamp must encode to between 1 and 100 bytes. Otherwise, or if encoding fails, the
        // method returns without queuing anything.
        byte[] buff;
        try {
            buff = stamp.getBytes(CHARSET_NAME);
            if(buff.length==0 || buff.length>100){
                return;
            }
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return;
        }

        // The data is a length byte, a zero byte, then the stamp bytes. A 31-byte stamp gives 33
        // data bytes starting 1F 00. The 100-byte cap keeps the length within one byte.
        byte[] cmd_data = new byte[buff.length+2];
        cmd_data[0] = (byte)buff.length;
        cmd_data[1] = (byte)0x00;

        int n = 2;
        for(byte b : buff){
            cmd_data[n++] = b;
        }
        addPackage(new byte[]{ID_REQ}, CMD_PUT_EXCISE_STAMP, cmd_data);
    }

    /**
     * Команда открывает чек продаж или возврата.
     */
    @Override
    public void openReceipt(boolean isReturnReceipt, String cashier){

        // The single data byte is 1 for a return receipt and 0 for a sales receipt.
        byte mode = (byte)(isReturnReceipt ? 1 : 0);


        byte[] data = new byte[1];
        data[0] = mode;

        addPackage(new byte[]{ID_REQ}, CMD_OPEN_RECEIPT, data);
    }

    /**
     * Продажа.
     */
    @Override
    public void saleProduct(boolean isDepartmentXX, long productCode, boolean isDecimalPrice, int price,
                            boolean resumeReceipt, int moneyAmount, boolean isMeter){

        // The data is a flags byte, the price as 4 bytes, the product code as 4 or 8 bytes, and
        // optionally the money amount as 4 bytes.
        byte[] ID = new byte[] {ID_REQ};
        byte[] CMD = CMD_SALE_PRODUCT;

        int n = 0;
        int dataLength = 13;
        // The four possible lengths are 9 (no decimal, no resume), 13 (decimal only, or resume
        // only) and 17 (both).
        if(!isDecimalPrice) dataLength = 9;
        if(resumeReceipt) dataLength += 4;

        // Unless isMeter is set, the price is multiplied by 1000, so 3 becomes 3000. Prices above
        // 2147483 overflow int and wrap before encoding.
        if(!isMeter) price = price * 1000;

        byte[] CMD_DATA = new byte[dataLength];

        /* байт флагов */
        byte flags = isDepartmentXX ? B_00000001 : B_00000000;

        // Bit 0 is the department flag, bit 1 the decimal flag and bit 2 the resume flag, so all
        // three set gives 0x07.
        if(isDecimalPrice) flags = (byte)(flags | B_00000010);
        if(resumeReceipt) flags = (byte)(flags | B_00000100);
        CMD_DATA[n++] = flags;

        byte[] buff = intToBytes(price, 4);
        for(byte aBuff : buff){
            CMD_DATA[n++] = aBuff;
        }

        /* 8 или 4 байта */
        buff = longToBytes(productCode, isDecimalPrice ? 8 : 4);
        // When isDecimalPrice is false only the low 4 bytes of the code are sent, and any higher
        // bits of the long are dropped.
        for(byte aBuff : buff){
            CMD_DATA[n++] = aBuff;
        }

        if(resumeReceipt){
            // The amount fills the last four bytes: offsets 9-12 in the short form, 13-16 in the
            // decimal form.
            buff = intToBytes(moneyAmount, 4);
            for(byte aBuff : buff){
                CMD_DATA[n++] = aBuff;
            }
        }

        addPackage(ID, CMD, CMD_DATA);
    }

    /**
     * Оплата и закрытие чека.
     * @param paymentType Тип оплаты.
     * @param moneyAmount Сумма оплаты.
     * @param isNonZeroOrLessOrMoreAmount Флаг. При значении 1 дополнительно передаются 8 байтов lessOrMoreAmount.
     * @param lessOrMoreAmount Дополнительная сумма, 8 байтов.
     */
    @Override
    public void closeReceipt(int paymentType, long moneyAmount, boolean isNonZeroOrLessOrMoreAmount, long lessOrMoreAmount){
        // The data is 6 bytes, or 14 with the extra amount. The first byte is paymentType ORed
        // with bit 7 when the extra amount is present, so only types 0 to 127 stay separate from
        // that flag.
        byte[] ID = new byte[] {ID_REQ};
        byte[] CMD = CMD_CLOSE_RECEIPT;

        int LENGTH;
        if(!isNonZeroOrLessOrMoreAmount) LENGTH = 6;
        else LENGTH = 14;

        byte[] CMD_DATA = new byte[LENGTH];

        /* первый байт - тип оплаты и флаг, заполняется в конце */
        int n = 1;
        byte byte01 = (byte) paymentType;

        /* 5 байт суммы */
        byte[] next = longToBytes(moneyAmount, 5);
        // The amount is written as 5 bytes low byte first, which holds values up to 2^40-1. With
        // type 2, amount 1500 and an extra amount, the data starts 82 DC 05 00 00 00, followed by
        // the 8 bytes of lessOrMoreAmount.
        for(byte aNext : next){
            CMD_DATA[n++] = aNext;
        }

        if(isNonZeroOrLessOrMoreAmount){
            next = longToBytes(lessOrMoreAmount, 8);
            for(byte aNext : next){
                CMD_DATA[n++] = aNext;
            }
            // The flag bit is set only in this branch, which is why byte 0 is written after the
            // amounts.
            byte01 = (byte)(byte01 | B_10000000);
        }

        CMD_DATA[0] = byte01;

        addPackage(ID, CMD, CMD_DATA);
    }


    /**
     * Регистрация оператора.
     */
    @Override
    public void registerAs(int mode, int userNumber){

        // The data is the mode byte followed by userNumber as 4 bytes low byte first, so mode 1
        // and user 7 give 01 07 00 00 00.
        byte[] ID = new byte[]{ID_REQ};
        byte[] CMD = CMD_REGISTER_AS;
        byte[] CMD_DATA = new byte[5];

        CMD_DATA[0] = (byte) mode;
        byte[] buff = intToBytes(userNumber, 4);

        int n = 1;
        for(byte aBuff : buff){
            CMD_DATA[n++] = aBuff;
        }
        addPackage(ID, CMD, CMD_DATA);
    }

    /**
     * Отмена чека.
     */
    @Override
    public void cancelReceipt(){
        addPackage(new byte[] {ID_REQ}, CMD_CANCEL_RECEIPT, new byte[0]);
    }


    /**
     * Отмена последней операции.
     */
    @Override
    public void cancelLastOperation(){
        // The frame has no command and no data, so LEN is 0 and the whole frame is 18 00 00
        // followed by the two CRC bytes.
        addPackage(new byte[] {ID_CAN}, new byte[0], new byte[0]);

    }

    /** Перевод строки. */
    @Override
    public void lineFeed(){
        addPackage(new byte[] {ID_REQ}, CMD_LINE_FEED, new byte[] {0x01});
    }


    /**
     * Удалить все данные по товарам.
     */
    @Override
    public void removeAllProducts(){
        // Command 31 with data byte 0x02 removes all product records.
        addPackage(new byte[] {ID_REQ}, CMD_REMOVE_PRODUCT, new byte[] {0x02});
    }



    /* Дата в формате ФР: (год - 2000) * 12 * 31 + месяц * 31 + (число - 1), 2 байта */
    private byte[] makeDate(Calendar date){

        // Calendar.MONTH counts from zero, which matches month*31 without an adjustment. 15 March
        // 2021 gives 21*372 + 2*31 + 14 = 7888 = 0x1ED0, sent as D0 1E. decodeCheckStatus reverses
        // this formula when it reads dates.
        int y = date.get(Calendar.YEAR);
        int m = date.get(Calendar.MONTH);
        int d = date.get(Calendar.DAY_OF_MONTH);

        return intToBytes((y-2000)*12*31+m*31+(d-1), 2);
    }

    @Override
    public void printPeriodReport(Calendar fromDate, Calendar toDate, boolean isResetReports){

        final byte[] ID = new byte[] {ID_REQ};

        // Four frames are queued in this order: 04, 01 with table byte 0x21, 04, then the report
        // frame. The listener below depends on the table read being queued ahead of the report
        // frame.
        addPackage(ID, CMD_CONFIG_READ_TABLES_FP, new byte[] {0,0, 0,0, 0,0, 0,0});
        Package package2 = addPackage(ID, CMD_CONFIG_READ_TABLES, new byte[] {0x21, 0, 0,0, 0,0, 0,0});
        addPackage(ID, CMD_CONFIG_READ_TABLES_FP, new byte[] {0,0, 0,0, 0,0, 0,0});

        // Byte 0 selects the report, 0x11 with reset and 0x10 without. Bytes 1 to 4 stay zero here
        // and are filled in by the listener. Bytes 5-6 hold the start date and bytes 7-8 the end
        // date, each in makeDate's 2-byte form.
        byte[] CMD_DATA = new byte[9];
        if(isResetReports) CMD_DATA[0] = 0x11;
        else CMD_DATA[0] = 0x10;
        byte[] nums = makeDate(fromDate);
        CMD_DATA[5] = nums[0];
        CMD_DATA[6] = nums[1];
        nums = makeDate(toDate);
        CMD_DATA[7] = nums[0];
        CMD_DATA[8] = nums[1];
        final Package packageZReport = addPackage(ID, CMD_PRINT_XZ_XZPERIOD_REPORT, CMD_DATA);

        // When the table read succeeds, the report frame's bytes 6 to 9 are rewritten. With the
        // 5-byte header (ID, LEN, command) these are data bytes 1 to 4. The value written is
        // intToBytes(0x9063, 4), that is 63 90 00 00.
        package2.addOnPackageListener(new Package.OnPackageListener() {
            @Override
            public void onSuccess(Package pack) {
                pack.getResponses();

                byte[] bytes = intToBytes(0x9063, 4);

                // The frame is copied and patched, and its CRC is recomputed before setBytes.
                // Without the new CRC, checkCRC-style validation of the patched frame would fail.
                byte[] oldBytes = packageZReport.getBytes();
                byte[] newBytes = new byte[oldBytes.length];
                for(int i=0; i<newBytes.length; i++) newBytes[i] = oldBytes[i];
                if(bytes != null){
                    newBytes[6] = bytes[0];
                    newBytes[7] = bytes[1];
                    newBytes[8] = bytes[2];
                    newBytes[9] = bytes[3];
                }
                // The CRC covers every byte except the last two. It is stored high byte then low
                // byte, the same order createPackage writes and checkCRC expects.
                byte[] chkData = Arrays.copyOfRange(newBytes, 0, newBytes.length-2);
                int crc = CRC.crcb(chkData);
                byte[] crcb = new byte[2];
                crcb[0] = (byte)(crc>>>8);
                crcb[1] = (byte)crc;

                newBytes[newBytes.length-1] = crcb[1];
                newBytes[newBytes.length-2] = crcb[0];

                packageZReport.setBytes(newBytes);
            }
        });

    }

    @Override
    public void printXReport(){

        byte[] ID_BYTES = new byte[]{ID_REQ};

        // X report: the same bracket of table reads as the period report, with table byte 0x05.
        addPackage(ID_BYTES, CMD_CONFIG_READ_TABLES_FP, new byte[]{0,0, 0,0, 0,0, 0,0});
        final Package package2 = addPackage(ID_BYTES, CMD_CONFIG_READ_TABLES, new byte[]{0x05, 0, 0,0, 0,0, 0,0});
        addPackage(ID_BYTES, CMD_CONFIG_READ_TABLES_FP, new byte[]{0,0, 0,0, 0,0, 0,0});

        // Byte 0 is 0x00 for the X report. Bytes 1 to 4 are placeholders that the listener
        // overwrites.
        byte[] CMD_DATA = new byte[5];
        CMD_DATA[0] = 0x00;
        final byte[] CMD = CMD_PRINT_XZ_XZPERIOD_REPORT;
        final Package packageZReport = addPackage(ID_BYTES, CMD, CMD_DATA);

        package2.addOnPackageListener(new Package.OnPackageListener() {
            @Override
            public void onSuccess(Package pack) {
                // Four bytes are taken from the last reply to the table read, starting at frame
                // offset 5, where the data begins. They are copied into data bytes 1 to 4 of the
                // report frame. If there are no replies, those bytes stay zero and only the CRC is
                // recomputed.
                Response[] responses = pack.getResponses();

                byte[] bytes = null;
                if(responses.length > 0){
                   bytes = responses[responses.length -1].getBytes(5, 4);
                }

                byte[] oldBytes = packageZReport.getBytes();
                byte[] newBytes = new byte[oldBytes.length];
                for(int i=0; i<newBytes.length; i++) newBytes[i] = oldBytes[i];
                if(bytes != null){
                    newBytes[6] = bytes[0];
                    newBytes[7] = bytes[1];
                    newBytes[8] = bytes[2];
                    newBytes[9] = bytes[3];
                }
                byte[] chkData = Arrays.copyOfRange(newBytes, 0, newBytes.length-2);
                int crc = CRC.crcb(chkData);
                byte[] crcb = new byte[2];
                crcb[0] = (byte)(crc>>>8);
                crcb[1] = (byte)crc;

                newBytes[newBytes.length-1] = crcb[1];
                newBytes[newBytes.length-2] = crcb[0];

                packageZReport.setBytes(newBytes);
            }
        });

    }
    @Override
    public void printZReport(){

        byte[] ID = new byte[]{ID_REQ};

        // Z report: built the same way as printXReport, with table byte 0x05, except that byte 0
        // of the report data is 0x01.
        addPackage(ID, CMD_CONFIG_READ_TABLES_FP, new byte[]{0,0, 0,0, 0,0, 0,0});
        final Package package2 = addPackage(ID, CMD_CONFIG_READ_TABLES, new byte[]{0x05, 0, 0,0, 0,0, 0,0});
        addPackage(ID, CMD_CONFIG_READ_TABLES_FP, new byte[]{0,0, 0,0, 0,0, 0,0});

        byte[] CMD_DATA = new byte[5];
        CMD_DATA[0] = 0x01;
        final byte[] CMD = CMD_PRINT_XZ_XZPERIOD_REPORT;
        final Package packageZReport = addPackage(ID, CMD, CMD_DATA);

        // The same patch as in printXReport: four bytes from offset 5 of the last table-read reply
        // go into frame bytes 6 to 9, and then the CRC is recomputed.
        package2.addOnPackageListener(new Package.OnPackageListener() {
            @Override
            public void onSuccess(Package pack) {
                Response[] responses = pack.getResponses();

                byte[] bytes = null;
                if(responses.length > 0){
                    bytes = responses[responses.length - 1].getBytes(5, 4);
                }

                byte[] oldBytes = packageZReport.getBytes();
                byte[] newBytes = new byte[oldBytes.length];
                for(int i=0; i<newBytes.length; i++) newBytes[i] = oldBytes[i];
                if(bytes != null){
                    newBytes[6] = bytes[0];
                    newBytes[7] = bytes[1];
                    newBytes[8] = bytes[2];
                    newBytes[9] = bytes[3];
                }
                byte[] chkData = Arrays.copyOfRange(newBytes, 0, newBytes.length-2);
                int crc = CRC.crcb(chkData);
                byte[] crcb = new byte[2];
                crcb[0] = (byte)(crc>>>8);
                crcb[1] = (byte)crc;

                newBytes[newBytes.length-1] = crcb[1];
                newBytes[newBytes.length-2] = crcb[0];

                packageZReport.setBytes(newBytes);
            }
        });
    }


    /**
     * В кассу
     * @param moneyAmount Сумма
     * @param comment Комментарий кассира
     */
    @Override
    public void moneyIn(double moneyAmount, String comment){

        byte[] ID = new byte[]{ID_REQ};
        byte[] CMD = CMD_MONEY_IN_OUT;
        byte[] CMD_DATA;

        // The comment is trimmed only after the isEmpty check, so a comment of spaces alone
        // encodes to no bytes and is sent as zero lines.
        byte[] BUFF = new byte[0];

        if(comment !=null && !comment.isEmpty()) {
            comment = comment.trim();
            try {
                BUFF = comment.getBytes(Charset.forName(CHARSET_NAME));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        /* комментарий занимает 0, 1 или 2 строки по 56 байт */
        byte[] TEXT = new byte[0];
        // Text over 56 bytes gets two lines, and anything past 112 bytes is cut off. A 70-byte
        // comment gives a 112-byte text whose bytes 70 to 111 are zero.
        int widthText = 0;
        if(BUFF.length > 56){
            widthText = 2;
            TEXT = new byte[56 * widthText];
        } else if(BUFF.length > 0){
            widthText = 1;
            TEXT = new byte[56 * widthText];
        }

        for(int i=0; i<TEXT.length && i<BUFF.length; i++){
            TEXT[i] = BUFF[i];
        }

        // Bits 5 and 6 carry the line count, so the flags byte is 0x00, 0x20 or 0x40.
        byte flags = (byte)(widthText << 5);

        // The amount is sent in hundredths, rounded to the nearest: 12.5 becomes 1250 and 0.29
        // becomes 29, sent as 5 bytes, low byte first.
        byte[] AMOUNT = longToBytes(Math.round(moneyAmount*100.0), 5);

        // The data is 6 bytes (flags and amount), then the text, then 19 zero bytes. That is 25
        // bytes with no comment, 81 with one line and 137 with two.
        CMD_DATA = new byte[6+TEXT.length + 19];
        CMD_DATA[0] = flags; /* байт */
        CMD_DATA[1] = AMOUNT[0];
        CMD_DATA[2] = AMOUNT[1];
        CMD_DATA[3] = AMOUNT[2];
        CMD_DATA[4] = AMOUNT[3];
        CMD_DATA[5] = AMOUNT[4];


        for(int i=0; i<TEXT.length; i++){
            CMD_DATA[6+i] = TEXT[i];
        }

        addPackage(ID, CMD, CMD_DATA);

    }
    /**
     * Из кассы
     * @param moneyAmount Сумма
     * @param comment Комментарий кассира
     */
    @Override
    public void moneyOut(double moneyAmount, String comment){

        // Built exactly like moneyIn, except that bit 7 of the flags is also set. The comment is
        // trimmed, encoded as CP1251 and laid out as 0, 1 or 2 lines of 56 bytes.
        byte[] ID = new byte[]{ID_REQ};
        byte[] CMD = CMD_MONEY_IN_OUT;
        byte[] CMD_DATA;

        byte[] BUFF = new byte[0];

        /* комментарий */
        if(comment!=null && !comment.isEmpty()) {
            comment = comment.trim();
            try {
                BUFF = comment.getBytes(Charset.forName(CHARSET_NAME));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        /* комментарий занимает 0, 1 или 2 строки по 56 байт */
        byte[] TEXT = new byte[0];
        int widthText = 0;
        if(BUFF.length > 56){
            widthText = 2;
            TEXT = new byte[56 * widthText];
        } else if(BUFF.length > 0){
            widthText = 1;
            TEXT = new byte[56 * widthText];
        }


        for(int i=0; i<TEXT.length && i<BUFF.length; i++){
            TEXT[i] = BUFF[i];
        }

        /* старший бит - выдача из кассы */
        byte flags = (byte)((widthText << 5) | B_10000000);

        // Rounded to hundredths and sent as 5 bytes low byte first, so 12.5 becomes 1250, sent as
        // E2 04 00 00 00.
        byte[] AMOUNT = longToBytes(Math.round(moneyAmount*100.0), 5);

        // The flags byte is 0x80, 0xA0 or 0xC0 for 0, 1 or 2 lines. The data length is 6 + text
        // length + 19, the same as in moneyIn.
        CMD_DATA = new byte[6+TEXT.length + 19];
        CMD_DATA[0] = flags; /* байт */
        CMD_DATA[1] = AMOUNT[0];
        CMD_DATA[2] = AMOUNT[1];
        CMD_DATA[3] = AMOUNT[2];
        CMD_DATA[4] = AMOUNT[3];
        CMD_DATA[5] = AMOUNT[4];


        for(int i=0; i<TEXT.length; i++){
            CMD_DATA[6+i] = TEXT[i];
        }

        addPackage(ID, CMD, CMD_DATA);
    }


    /**
     * Получить состояние
     */
    @Override
    public void checkStatus(){
        // decodeResponse passes the reply to decodeCheckStatus, which also refreshes the state
        // fields.
        addPackage(new byte[]{ID_REQ}, CMD_CHECK_STATUS, new byte[]{0x01});
    }
    /**
     * Сброс сохранённого состояния ФР
     */
    private void resetFPVariables(){
        // Because decodeCheckStatus calls this first, any field that a short reply does not cover
        // falls back to its default instead of keeping a stale value.
        mGoodsRecUsed = 0;
        mShiftActive = false;
        mReceiptStatus = 0;
        mReceiptReturn = false;
    }

    /**
     * В ответе возвращает дату-время устройства
     */
    private String decodeDateTime(ArrayList<Byte> data){

        // Fewer than 7 bytes gives the failure text. The bytes 05 1E 0E 09 03 E5 07 decode to
        // 14:30:05 09.03.2021, with the year read little-endian from the last two bytes as 0x07E5.
        String str = "";
        if(data.size() >= 7){
            byte sec   = data.get(0);
            byte min   = data.get(1);
            byte hour  = data.get(2);
            byte day   = data.get(3);
            byte month = data.get(4);
            int  year = parseInt(data.get(5), data.get(6));

            str  = "Текущее время: ";
            str += formatTime(hour, min, sec);
            str += " ";
            str += formatDate(day, month, year);
        } else{
            str = "Неудалось определить Дату/Время!";
        }
        return str;
    }

    /**
     * Форматирование времени
     * @param hour часы
     * @param min минуты
     * @param sec секунды
     * @return часы:минуты:секунды
     */
    private String formatTime(byte hour, byte min, byte sec){
        // Minutes and seconds get a leading zero and the hour does not, so 9, 5, 7 gives
        // "9:05:07". The comparisons use signed bytes.
        StringBuilder result =  new StringBuilder();

        /* часы  */
        result.append((int)hour).append(":");
        /* минуты  */
        if(min<10) result.append("0");
        result.append((int)min).append(":");
        /* секунды  */
        if(sec<10) result.append("0");
        result.append((int)sec);

        return result.toString();
    }
    /**
     * Форматирование даты
     * @param day день месяца
     * @param month месяц
     * @param year год
     * @return день.месяц.год
     */
    private String formatDate(byte day, byte month, int year){
        // Day and month get a leading zero. A year below 2000 has 2000 added, so 21 becomes 2021,
        // while 2021 is kept as it is.
        StringBuilder result =  new StringBuilder();

        /* день месяца */
        if(day<10) result.append("0");
        result.append((int) day).append(".");
        /* месяц */
        if(month<10) result.append("0");
        result.append((int) month).append(".");
        /* год */
        result.append(year < 2000 ? year + 2000 : year);

        return result.toString();
    }

    /**
     * Разбор ответа команды Получить статус.
     */
    private String decodeCheckStatus(ArrayList<Byte> data){
        // The first status byte: bit 7 means the shift is open, bits 6-5 give the receipt state,
        // bit 4 marks a return receipt, and bits 0 and 1 give the lock reasons, with bit 0 checked
        // first. The bytes after it are decoded at fixed offsets, and each is added only when the
        // reply is long enough.
        resetFPVariables();
        String str = "";

        /* Статус */
        if(data.size() > 0){
                byte status = data.get(0);

                /* Смена */
                if((status & B_10000000) == B_10000000){
                    // This is the only place that sets mShiftActive. It stays false when bit 7 is
                    // clear or the reply is empty.
                    mShiftActive = true;
                    str = "Результаты обработки команды Получить статус\n" +
                            "Смена открыта\n";
                } else{
                    str = "Результаты обработки команды Получить статус\n" +
                            "Смена закрыта\n";
                }


                /* Состояние чека */
                int b = (status & B_01000000) | (status & B_00100000);
                // For status 0xB0 (1011 0000) the shift is open, (0x20)>>>5 = 1 means open for
                // sales, and bit 4 marks a return receipt. State 3 adds no text and leaves
                // mReceiptStatus at 0.
                b = b >>> 5;
                switch(b){
                    case 0: str += "Чек закрыт\n"; break;
                    case 1: str += "Чек открыт для продаж\n";
                        mReceiptStatus = 1;
                        break;
                    case 2: str += "Чек открыт только для оплаты\n";
                        mReceiptStatus = 2;
                        break;
                    default:
                        break;
                }
                // The sale or return line and mReceiptReturn depend on bit 4 only when the receipt
                // state is not 0, and state 3 counts here too.
                if(b > 0){
                    /* Флаг типа документа Чек возврата */
                    if((status & B_00010000) == B_00010000){
                        str += "Чек возвратов\n";
                        mReceiptReturn = true;
                    } else{
                        str += "Чек продаж\n";
                    }
                }

                /* блокировка ЭККА */
                if((status & B_00000001) == B_00000001){
                    str += "ЭККА заблокирован по прошествии 72 часов с момента выполнения меньшего по номеру Z отчета, который не передан на сервер\n";
                } else if((status & B_00000010) == B_00000010){
                    str += "ЭККА заблокирован по причине отсутствия персонализации\n";
                } else{
                    str += "ЭККА не заблокирован\n";
                }

        }else{
            str = "Результаты обработки команды Получить статус\n";
        }

        /* Второй байт статуса */
        if(data.size() > 1){

            // Byte 1 is tested at bits 7, 6, 3, 2, 1 and 0, and each bit adds either the "exceeds"
            // or the "not exceeds" / "not zeroed" or "zeroed" text. Bits 5 and 4 are ignored.
            byte status2 = data.get(1);
            if((status2 & B_10000000) == B_10000000){
                str += "Длительность текущей смены превышает 24 часа\n";
            }else {
                str += "Длительность текущей смены не превышает 24 часа\n";
            }
            if((status2 & B_01000000) == B_01000000){
                str += "Длительность текущей смены превышает 23 часа\n";
            }else {
                str += "Длительность текущей смены не превышает 23 часа\n";
            }
            if((status2 & B_00001000) == B_00001000){
                str += "Отчеты по времени(X6) не обнулены\n";
            }else {
                str += "Отчеты по времени(X6) обнулены\n";
            }
            if((status2 & B_00000100) == B_00000100){
                str += "Отчеты по кассирам(X5) не обнулены\n";
            }else {
                str += "Отчеты по кассирам(X5) обнулены\n";
            }
            if((status2 & B_00000010) == B_00000010){
                str += "Отчеты по товарам(X3) не обнулены\n";
            }else {
                str += "Отчеты по товарам(X3) обнулены\n";
            }
            if((status2 & B_00000001) == B_00000001){
                str += "Отчеты по отделам(X2) не обнулены\n";
            }else {
                str += "Отчеты по отделам(X2) обнулены\n";
            }
        }

        /* дата начала смены */
        if(data.size() > 3){
            // This reverses makeDate. 7888 gives year 21, a remainder of 76, month index 2 and day
            // 76-62+1 = 15, printed as 15.03.2021. A zero value prints nothing.
            int date = parseInt(data.get(2), data.get(3));
            if(date > 0){
                int year = date / (12*31);
                date = date - year * 12 * 31;
                int month = date / 31;
                byte day = (byte)(date - month*31 + 1);
                month++;
                str += "Дата начала смены: " + (day < 10 ? "0"+day : day) + "." +
                        (month < 10 ? "0"+month : month) + "." + (year+2000) + "\n";
            }
        }

        /* время начала смены */
        if(data.size() > 5){

            int time = parseInt(data.get(4), data.get(5));
            if(time > 0){
                // The time is stored in 2-second units. 25215 becomes 50430 s, which is 14 h, 0
                // min and 30 s, printed as 14:00:30. The largest value, 65535, gives 36 h, which
                // still fits in a byte.
                time = time * 2;
                /* time - секунды */
                byte hours = (byte)(time / (60*60));
                time = time - hours*60*60;
                byte minutes = (byte)(time/60);
                byte seconds = (byte)(time-minutes*60);

                str += "Время начала смены: " + (hours<10 ? "0"+hours : hours) + ":"
                        + (minutes <10 ? "0"+minutes : minutes) + ":"
                        + (seconds<10 ? "0"+seconds : seconds) + "\n";
            }
        }
        /* сквозной номер смены */
        if(data.size() > 9){
            // Four-byte counters are read little-endian as int, so a value with the top bit set
            // prints as a negative number.
            str += "Сквозной номер смены: " +
                    parseInt(data.get(6), data.get(7), data.get(8), data.get(9)) + "\n";
        }
        /* номер текущей смены */
        if(data.size() > 11){
            str += "Номер текущей смены: " +
                    parseInt(data.get(10), data.get(11)) + "\n";
        }
        /* номер последнего чека текущей смены */
        if(data.size() > 15){
            str += "Номер последнего закрытого чека в текущей смене: " +
                    parseInt(data.get(12), data.get(13), data.get(14), data.get(15)) + "\n";
        }
        /* номер последнего чека предыдущей смены */
        if(data.size() > 19){
            str += "Номер последнего закрытого чека в предыдущей смене: " +
                    parseInt(data.get(16), data.get(17), data.get(18), data.get(19)) + "\n";
        }
        /* количество использованных записей в базе товаров */
        if(data.size() > 21){
        // mGoodsRecUsed is assigned inside the expression, so it changes only when the reply has
        // at least 22 bytes. Otherwise it keeps the 0 set by resetFPVariables.
        str += "Количество использованных записей в базе товаров: " +
                (mGoodsRecUsed = parseInt(data.get(20), data.get(21))) + "\n";
        }
        /* максимальное количество записей в базе товаров */
        if(data.size() > 23){
            str += "Максимальное количество записей в базе товаров: " +
                    parseInt(data.get(22), data.get(23)) + "\n";
        }
        if(data.size() > 24){
        str += "Максимально возможное количество разрешенных кассиров: " +
                (int)data.get(24)+ "\n";
        }
        /* номер записи */
        if(data.size() > 28){
        str += "Номер записи: " +
                parseInt(data.get(25), data.get(26), data.get(27), data.get(28)) + "\n";
        }
        /* номер зарегистрированного кассира */
        if(data.size() > 29){
        str += "Номер зарегистрированного кассира: " +
                parseInt(data.get(29)) + "\n";
        }
        /* дата последнего обмена данными с ДПС12 */
        if(data.size() > 31){
            // The date and time of the last exchange use the same 2-byte date formula and 2-second
            // time units as the shift start.
            int date = parseInt(data.get(30), data.get(31));
            if(date > 0){
                int year = date / (12*31);
                date = date - year * 12 * 31;
                int month = date / 31;
                byte day = (byte)(date - month*31 + 1);
                month++;
                str += "Дата последнего обмена данными с ДПС12: " + (day < 10 ? "0"+day : day) + "." +
                        (month < 10 ? "0"+month : month) + "." + (year+2000) + "\n";
            }
        }
        /* время последнего обмена данными с ДПС12 */
        if(data.size() > 33){

            int time = parseInt(data.get(32), data.get(33));
            if(time > 0){
                time = time * 2;
                /* time - секунды */
                byte hours = (byte)(time / (60*60));
                time = time - hours*60*60;
                byte minutes = (byte)(time/60);
                byte seconds = (byte)(time-minutes*60);

                str += "Время последнего обмена данными с ДПС12: " + (hours<10 ? "0"+hours : hours) + ":"
                        + (minutes <10 ? "0"+minutes : minutes) + ":"
                        + (seconds<10 ? "0"+seconds : seconds) + "\n";
            }
        }

        /* номер последнего переданного пакета */
        if(data.size() > 37){
            str += "Номер последнего переданного пакета: " +
                    parseInt(data.get(34), data.get(35), data.get(36), data.get(37)) + "\n";
        }
        if(data.size() > 41){
        /* номер последнего пакета в ЭККА */
            str += "Номер последнего пакета в ЭККА: " +
                    parseInt(data.get(38), data.get(39), data.get(40), data.get(41)) + "\n";
        }
        /* статус персонализации */
        if(data.size() > 42){
            byte status = data.get(42);
            // Byte 42 equal to zero means personalized. Any other value inserts "не".
            str += "ЭККР " + (status == (byte)0 ? "" : "не ") + "персонализирован\n";
        }
        if(data.size() > 46){
            // The two identifiers are 4 bytes each, at offsets 43-46 and 47-50, decoded the same
            // way as the other 4-byte counters.
            str += "ID_SAM: " +
                    parseInt(data.get(43), data.get(44), data.get(45), data.get(46)) + "\n";
        }
        if(data.size() > 50){
            str += "ID_DEV: " +
                    parseInt(data.get(47), data.get(48), data.get(49), data.get(50)) + "\n";
        }
        return str;
    }


    /**
     * Запуск отправки пакетов
     * @param onSendListener after send listener
     */
    @Override
    public void send(OnSendListener onSendListener){
        // The queue is copied into an array before the task starts, and onPostExecute clears
        // mPackages once the task finishes. Under AsyncTask rules, execute must be called from the
        // main thread.
        new SendTask(onSendListener).execute(mPackages.toArray(new Package[0]));
    }


    /**
     * Отправляет пакет и ожидает ответ до истечения таймаута.
     * @return true при успешной обработке или если ошибку пакета можно пропустить
     */
    private boolean readResponse(Package pack){

        // Sends the frame, then polls the input stream until the reply arrives or the timeout runs
        // out.
        int TIMEOUT = mTimeout;
        /* Шаг ожидания - десятая часть таймаута, не меньше 1 мсек */
        int pause_value = TIMEOUT / 10;
        // With mTimeout 2864 the step is 286. TIMEOUT takes the values 2864, 2578, … 290, 4, then
        // is clamped to 0 for one last poll, then falls to -286 and the loop ends, after 12 polls
        // in all.
        pause_value =  pause_value <= 0 ? 1 : pause_value;

        Log.d(LOG_TAG, "readResponse()");
        Log.d(LOG_TAG, "timeout = " + TIMEOUT);

        ArrayList<Byte> buffer = new ArrayList<>();
        /* отправка пакета */
        sendPackage(pack);

        while(TIMEOUT >=0){
            try{
                // All available bytes are appended to one buffer, so a frame can arrive split
                // across several reads, or several frames can arrive in one read.
                int n = mInputStream.available();
                if(n > 0){
                    Log.d(LOG_TAG, "available = " + n);

                    byte[] buff = new byte[n];
                    mInputStream.read(buff);
                    String log = "";
                    for (byte aBuff : buff) {
                        log += aBuff + ", ";
                        buffer.add(aBuff);
                    }
                    Log.d(LOG_TAG, "read = " + log);

                    int oldSize = 0;
                    // Classification repeats as long as the previous pass removed bytes, so an
                    // ACK1 and an ACK0 that arrive in one read are both handled. A pass that
                    // consumes nothing ends the loop.
                    while (oldSize != buffer.size()) {

                        oldSize = buffer.size();
                        // A valid ACK0 has already been stored and decoded by isACK0, so the
                        // package is finished.
                        if (isACK0(buffer, pack)) {
                            Log.d(LOG_TAG, "is ACK0");
                            return true;
                        } else if (isACK1(buffer, pack)) {
                            Log.d(LOG_TAG, "is ACK1");
                            // An ACK1 is an intermediate reply, so the full timeout is given again
                            // for the final one.
                            TIMEOUT = mTimeout;
                        } else if (isACK2(buffer, pack)) {
                            Log.d(LOG_TAG, "ia ACK2");
                            // After an ACK2 a NEXT frame is sent at once, outside the queue, and
                            // the full timeout starts again.
                            requestNext();
                            TIMEOUT = mTimeout;
                        } else if (isNAC0(buffer, pack) || isNAC1(buffer, pack)) {
                            Log.d(LOG_TAG, "is NAC");
                            // The error text has already been stored by isNAC0 or isNAC1. The
                            // result is whatever pack.skipOnError() reports.
                            return pack.skipOnError();
                        } else {
                            Log.d(LOG_TAG, "is ELSE");
                        }
                    }
                }
            } catch (Exception ex){
                // On an I/O exception, the bytes gathered so far are kept as a response and the
                // exception message is stored as the error.
                byte[] buff = new byte[buffer.size()];
                for(int i=0; i<buffer.size(); i++) buff[i] = buffer.get(i);
                pack.addResponse(new Response(buff));
                pack.setError(ex.getMessage());
                Log.d(LOG_TAG, "EXCEPTION");
                printBytes(buffer);
                return pack.skipOnError();
            }

            Log.d(LOG_TAG, "old timeout = " + TIMEOUT);
            Log.d(LOG_TAG, "sleep start");
            try {
                Thread.sleep(pause_value);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.d(LOG_TAG, "sleep end");
            // A positive timeout is lowered but held at 0, so the last poll happens at 0 before
            // the value goes negative and the loop stops.
            TIMEOUT = TIMEOUT > 0 ? (TIMEOUT - pause_value > 0 ? TIMEOUT - pause_value : 0) : TIMEOUT - pause_value;
        }

        // After a timeout, the partial bytes are stored as a response, "TIMEOUT" is stored as the
        // error, and the result is again pack.skipOnError().
        byte[] buff = new byte[buffer.size()];
        for(int i=0; i<buffer.size(); i++) buff[i] = buffer.get(i);
        pack.addResponse(new Response(buff));
        Log.d(LOG_TAG, "TIMEOUT");
        printBytes(buffer);
        pack.setError("TIMEOUT");
        return pack.skipOnError();
    }

    /**
     * Logs each buffered byte as a signed decimal with its index.
     */
    private void printBytes(ArrayList<Byte> buffer){
        if(buffer == null){
            return;
        }
        Log.d(LOG_TAG, "Print bytes [" + buffer.size() + "]");
        int index = 0;
        for(byte b : buffer){
            Log.d(LOG_TAG, "byte " + (index++) + " = " + b);
        }
    }

    /**
     * Отправка посылки
     * @param pac пакет
     */
    private void sendPackage(Package pac){
        Log.d(LOG_TAG, "sendPackage()");
        Log.d(LOG_TAG, "pac.length = " + pac.getLength());
        String str = "";
        byte[] bytes = pac.getBytes();
        for(byte b : bytes){
            str += (int)b + ", ";
        }
        Log.d(LOG_TAG, "pac.bytes = " + str);

        // If the write fails, the error is stored, but readResponse still polls for a reply until
        // the timeout.
        try{
            mOutputStream.write(pac.getBytes());
            mOutputStream.flush();
            pac.setSend();
        } catch(Exception ex){
            pac.setError(ex.getMessage());
            ex.printStackTrace();
        }
    }

    private Package requestNext(){
        // Frame 0C 02 00 00 00 followed by the two CRC bytes, since CMD_EMPTY is two zero bytes.
        // It is sent directly and never added to mPackages.
        Package pack = createPackage(new byte[]{ID_NEXT}, CMD_EMPTY, new byte[0]);
        sendPackage(pack);
        return pack;
    }

    private int getPackageSize(ArrayList<Byte> buffer){
        // LEN occupies bytes 1 and 2, low byte first. Callers check that at least 3 bytes are
        // buffered before calling this.
        return parseInt(buffer.get(1), buffer.get(2));
    }

    private byte[] parsePackageBytes(ArrayList<Byte> buffer, int size){
        byte[] packageBytes = new byte[size];
        for(int i=0; i<size; i++){
            packageBytes[i] = buffer.get(i);
        }
        return packageBytes;
    }

    private boolean checkCRC(byte[] frame){
        // The CRC is recomputed over every byte except the last two and compared with those two,
        // high byte first. Callers pass only complete frames of at least 5 bytes.
        byte[] crcb = new byte[2];
        crcb[0] = frame[frame.length-2];
        crcb[1] = frame[frame.length-1];
        byte[] chkData = Arrays.copyOf(frame, frame.length-2);
        int crc = CRC.crcb(chkData);
        byte[] crcbRef = new byte[2];
        crcbRef[0] = (byte)(crc>>>8);
        crcbRef[1] = (byte)crc;
        return Arrays.equals(crcb, crcbRef);
    }

    private boolean isACK0(ArrayList<Byte> buffer, Package pack){

        // Unlike the other reply checks, this one does not compare the reply's command code with
        // the sent one.
        if(buffer.size() < 3) return false;
        byte byte01 = buffer.get(0);

        if(byte01 == ID_ACK0) {

            Log.d(LOG_TAG, "check ACK0");
            int size = getPackageSize(buffer);
            // The full frame is 3 header bytes, LEN bytes of command and data, and 2 CRC bytes.
            // LEN 0x0009 therefore means 14 bytes.
            int packSize = 3 + size + 2;

            Log.d(LOG_TAG, "size = " + size);
            Log.d(LOG_TAG, "fullLength = " + packSize);

            if(buffer.size() < packSize){
                Log.d(LOG_TAG, "return, too small");
                return false;
            }

            byte[] pack_bytes = parsePackageBytes(buffer, packSize);
            // The frame is removed from the buffer before its CRC is checked, so a frame with a
            // bad CRC is still dropped and the next pass starts on the bytes that follow it.
            int last_size = buffer.size() - packSize;
            byte[] last_bytes = new byte[last_size];

            for(int i=packSize; i<buffer.size(); i++){
                last_bytes[i - packSize] = buffer.get(i);
            }

            buffer.clear();

            for(int i=0; i<last_size; i++){
                buffer.add(last_bytes[i]);
            }

            Log.d(LOG_TAG, "check CRC");
            // decodeResponse runs only after this reply has been added, because it decodes the
            // package's stored responses.
            if(checkCRC(pack_bytes)){
                pack.addResponse(new Response(pack_bytes));
                pack.setSuccess(decodeResponse(pack));
                Log.d(LOG_TAG, "CRC success");
                return true;
            } else{
                Log.d(LOG_TAG, "CRC Error!!!");
            }
        }
        Log.d(LOG_TAG, "return not ACK0");
        return false;
    }

    private boolean isACK1(ArrayList<Byte> buffer, Package pack){
        // An ACK1 with a different command code returns false and leaves the buffer unchanged.
        if(buffer.size() < 3) return false;
        byte byte01 = buffer.get(0);
        if(byte01 != ID_ACK1) return false;

        /* берем размер посылки */
        int size = getPackageSize(buffer);

        /* вычисляем полный размер посылки */
        int packSize = 3 + size + 2;
        if(buffer.size() < packSize) return false;

        byte[] pack_bytes = parsePackageBytes(buffer, packSize);
        byte[] cmd1 = getCmd(pack_bytes);
        byte[] cmd2 = getCmd(pack.getBytes());
        // The command code in the reply, bytes 3 and 4, must equal bytes 3 and 4 of the sent
        // frame.
        if(!checkCMD(cmd1, cmd2)) return false;

        int last_size = buffer.size() - packSize;
        byte[] last_bytes = new byte[last_size];

        for(int i=packSize; i<buffer.size(); i++){
            last_bytes[i - packSize] = buffer.get(i);
        }

        buffer.clear();

        for(int i=0; i<last_size; i++){
            buffer.add(last_bytes[i]);
        }

        // A valid ACK1 is only stored. Its data is not decoded, because decodeResponse reads only
        // ACK0 and ACK2 replies.
        if(checkCRC(pack_bytes)){
            pack.addResponse(new Response(pack_bytes));
            return true;
        }
        return false;
    }
    private boolean isACK2(ArrayList<Byte> buffer, Package pack){
        // Matched and consumed like ACK1. readResponse then sends the NEXT request, and
        // decodeResponse later includes this frame's data.
        if(buffer.size() < 3) return false;
        byte byte01 = buffer.get(0);
        if(byte01 != ID_ACK2) return false;

        /* берем размер посылки */
        int size = getPackageSize(buffer);

        /* вычисляем полный размер посылки */
        int packSize = 3 + size + 2;
        if(buffer.size() < packSize) {return false;}

        byte[] pack_bytes = parsePackageBytes(buffer, packSize);
        byte[] cmd1 = getCmd(pack_bytes);
        byte[] cmd2 = getCmd(pack.getBytes());
        if(!checkCMD(cmd1, cmd2)) return false;

        int last_size = buffer.size() - packSize;
        byte[] last_bytes = new byte[last_size];

        for(int i=packSize; i<buffer.size(); i++){
            last_bytes[i - packSize] = buffer.get(i);
        }

        buffer.clear();

        for(int i=0; i<last_size; i++){
            buffer.add(last_bytes[i]);
        }

        if(checkCRC(pack_bytes)){
            pack.addResponse(new Response(pack_bytes));
            return true;
        }
        return false;
    }
    private boolean isNAC0(ArrayList<Byte> buffer, Package pack){
        // A NAC0 reply must carry the ER command code rather than the sent command's code.
        if(buffer.size() < 3) return false;
        byte byte01 = buffer.get(0);
        if(byte01 != ID_NAC0) return false;

        int size = getPackageSize(buffer);
        int packSize = 3 + size + 2;
        if(buffer.size() < packSize) return false;

        byte[] pack_bytes = parsePackageBytes(buffer, packSize);
        byte[] cmd1 = getCmd(pack_bytes);
        byte[] cmd2 = CMD_ERROR;
        // If the code is not ER, the buffer is left unchanged and false is returned.
        if(!checkCMD(cmd1, cmd2)) return false;

        int last_size = buffer.size() - packSize;
        byte[] last_bytes = new byte[last_size];

        for(int i=packSize; i<buffer.size(); i++){
            last_bytes[i - packSize] = buffer.get(i);
        }

        buffer.clear();

        for(int i=0; i<last_size; i++){
            buffer.add(last_bytes[i]);
        }

        if(checkCRC(pack_bytes)){
            Response resp = new Response(pack_bytes);
            pack.addResponse(resp);
            pack.setError(decodeNAC0(resp.getBytes()));
            return true;
        }
        return false;
    }
    private boolean isNAC1(ArrayList<Byte> buffer, Package pack){

        // A NAC1 reply must carry the sent command's code. Its error text comes from decodeNAC1.
        if(buffer.size() < 3) return false;
        byte byte01 = buffer.get(0);
        if(byte01 != ID_NAC1) return false;

        /* берем размер посылки */
        int size = getPackageSize(buffer);

        /* вычисляем полный размер посылки */
        int packSize = 3 + size + 2;
        if(buffer.size() < packSize) return false;

        byte[] pack_bytes = parsePackageBytes(buffer, packSize);
        byte[] cmd1 = getCmd(pack_bytes);
        byte[] cmd2 = getCmd(pack.getBytes());
        if(!checkCMD(cmd1, cmd2)) return false;

        int last_size = buffer.size() - packSize;
        byte[] last_bytes = new byte[last_size];

        for(int i=packSize; i<buffer.size(); i++){
            last_bytes[i - packSize] = buffer.get(i);
        }

        buffer.clear();

        for(int i=0; i<last_size; i++){
            buffer.add(last_bytes[i]);
        }

        if(checkCRC(pack_bytes)){
            Response resp = new Response(pack_bytes);
            pack.addResponse(resp);
            pack.setError(decodeNAC1(resp.getBytes()));
            return true;
        }
        return false;
    }

    private boolean checkCMD(byte[] cmd1, byte[] cmd2){
        // Two null codes count as equal, and exactly one null code counts as a mismatch.
        if(cmd1==null && cmd2 == null) return true;
        if(cmd1==null || cmd2 == null) return false;
        return Arrays.equals(cmd1, cmd2);
    }

    /* Описание кода ошибки из пакета NAC0 */
    private String decodeNAC0(byte[] frame){

        // The code is read from frame offset 5, the first data byte. A frame of 5 bytes or fewer
        // gives 0, and 0, like any code outside 1 to 8, leaves the result null.
        String error = null;

        /* код ошибки */
        byte errorCode = 0;
        if(frame.length > 5){
            errorCode = frame[5];
        }

        switch (errorCode){
            /* 00000001 Нет возможности запустить команду */
            case 0x01: error = "Нет возможности запустить команду"; break;
            /* 00000010 Невозможно обработать команду */
            case 0x02: error = "Невозможно обработать команду"; break;
            /* 00000011 Код команды отсутствует */
            case 0x03: error = "Код команды отсутствует"; break;
            /* 00000100 Много данных в команде */
            case 0x04: error = "Много данных в команде"; break;
            /* 00000101 Недостаточно данных в команде */
            case 0x05: error = "Недостаточно данных в команде"; break;
            /* 00000110 Ошибка при приеме данных */
            case 0x06: error = "Ошибка при приеме данных"; break;
            /* 00000111 Недопустимый идентификатор команды */
            case 0x07: error = "Недопустимый идентификатор команды"; break;
            /* 00001000 Невозможно выполнить команду */
            case 0x08: error = "Невозможно выполнить команду"; break;
        }

        return error;
    }

    /* Описание кода ошибки из пакета NAC1 */
    private String decodeNAC1(byte[] frame){
        // The error code is 16 bits at offsets 5 and 6, low byte first, so 12 01 gives 0x0112 =
        // 274. A frame of 6 bytes or fewer gives 0.
        byte[] error_bytes = new byte[2];
        if(frame.length > 6){
            error_bytes[0] = frame[5];
            error_bytes[1] = frame[6];
        }
        int err = parseInt(error_bytes[0], error_bytes[1]);
        return MINI_TXX_FPXX_NAC1_ERROR_LIST.getErrorDescription(err);
    }




    private String decodeResponse(Package pack){


        // Data from every ACK0 and ACK2 reply whose command code matches is concatenated in
        // arrival order, so a multi-part reply becomes one list. A NAC reply discards what was
        // collected before it.
        ArrayList<Byte> dataList = new ArrayList<>();

        /* Команда из посылки */
        byte[] pack_cmd = getCmd(pack.getBytes());
        if(pack_cmd==null) return "";

        /* парсим пакет с ответом */
        for(Response resp : pack.getResponses()){

            switch (resp.getByte(0)){
                case ID_ACK0:
                case ID_ACK2:
                    byte[] size = resp.getBytes(1, 2);
                    if(size==null) break;

                    byte[] resp_cmd = resp.getBytes(3, 2);
                    if(resp_cmd==null) break;

                    if(!Arrays.equals(resp_cmd, pack_cmd)) break;

                    // LEN includes the two command bytes, so LEN 9 gives 7 data bytes from offset
                    // 5, exactly what decodeDateTime needs.
                    byte[] data = resp.getBytes(5, parseLength(size)-2); /* длина без двух байтов команды */
                    if(data != null){
                        for(byte b : data){
                            dataList.add(b);
                        }
                    }
                    break;
                case ID_NAC1:
                case ID_NAC0:
                    dataList.clear();
                    break;
            }
        }

        // Only status, date/time, reset and product-list replies are turned into text. Every other
        // command returns "".
        String str = "";
        if(Arrays.equals(CMD_CHECK_STATUS, pack_cmd)){
            str = decodeCheckStatus(dataList);
        } else if(Arrays.equals(CMD_GET_DATE_TIME, pack_cmd)){
            str = decodeDateTime(dataList);
        } else if(Arrays.equals(CMD_RESET, pack_cmd)){
            str = decodeResetError(dataList);
        } else if(Arrays.equals(CMD_GET_PRODUCT_LIST, pack_cmd)){
            str = decodeProductList(dataList);
        }
        return str;
    }

    private byte[] getCmd(byte[] frame){
        // Bytes 3 and 4 of a frame hold the command code. Frames shorter than 5 bytes give null.
        if(frame!=null && frame.length >= 5)
            return new byte[]{frame[3], frame[4]};
        else return null;
    }

    /**
     * onPreExecute and onPostExecute run on the main thread and doInBackground runs on a worker
     * thread. The listener's onSuccess and onError are therefore called from the worker, while
     * prepareSend and complete are called on the main thread.
     */
    private class SendTask extends AsyncTask<Package, Response, Object> {

        boolean mStatus;
        private OnSendListener mOnSendListener;
        private ArrayList<Package> mSuccessPackages = new ArrayList<>();
        private ArrayList<Package> mErrorPackages = new ArrayList<>();
        private ArrayList<Package> mNotSentPackages = new ArrayList<>();

        public SendTask(OnSendListener onSendListener){
            mOnSendListener = onSendListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // prepareSend is called before any frame is sent.
            if(mOnSendListener!=null)mOnSendListener.prepareSend();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The queue is cleared before complete is reported, so the listener may queue and send
            // a new batch from inside complete.
            clear();
            if(mOnSendListener!=null)mOnSendListener.complete(mStatus);
        }
        @Override
        protected Object doInBackground(Package... params) {

            mStatus = true;
            for (Package pack : params){
                if(mStatus){ // после первой ошибки остальные пакеты не отправляются
                    // readResponse returns true after an ACK0, or after a failure when skipOnError
                    // allows it, so a failure that may be skipped counts as a success.
                    mStatus = readResponse(pack);
                    if(mStatus)
                        mSuccessPackages.add(pack);
                    else
                        mErrorPackages.add(pack);
                } else{
                    mNotSentPackages.add(pack);
                }
            }
            if(mOnSendListener!=null){
                // When every package succeeded, onSuccess receives them all. Otherwise onError
                // receives the one failed package, the packages sent before it and the packages
                // never sent.
                if(mStatus){
                    mOnSendListener.onSuccess(mSuccessPackages.toArray(new Package[0]));
                } else{
                    mOnSendListener.onError(
                            mErrorPackages.toArray(new Package[0]),
                            mSuccessPackages.toArray(new Package[0]),
                            mNotSentPackages.toArray(new Package[0]));
                }
            }
            return null;
        }

    }

    /**
     * Формирует полную посылку из составных частей согласно протоколу
     * @param id - идентификатор пакета
     * @param cmd - команда
     * @param cmd_data - данные (массив параметров команды)
     * @param skipOnError - флаг, передаваемый в пакет
     * @return пакет
     */
    private Package createPackage(byte[] id, byte[] cmd, byte[] cmd_data, boolean skipOnError){

        // For getDateTime (ID 1B, command 39 31, no data) LEN is 2 and the frame is 1B 02 00 39 31
        // followed by the CRC high and low bytes, 7 bytes in all. Only id[0] is used, and LEN
        // holds command plus data length.
        byte[] length = getLength(cmd, cmd_data);
        int size = id.length + cmd.length + cmd_data.length + length.length ;

        byte[] total = new byte[size];
        byte[] pack = new byte[size+2];

        /* ID */
        total[0] = pack[0] = id[0];

        /* LENGTH */
        total[1] = pack[1] = length[0];
        total[2] = pack[2] = length[1];

        /* CMD */
        int n = 3;
        // An empty command writes no command bytes, so any data starts at offset 3 right after
        // LEN.
        if(cmd.length==2){
            total[n] = pack[n++] = cmd[0];
            total[n] = pack[n++] = cmd[1];
        }
        /* CMD_DATA */
        for(byte aCmd_data : cmd_data){
            total[n] = pack[n++] = aCmd_data;
        }

        /* CRC */
        // total holds exactly the frame without its CRC, so the CRC covers ID, LEN, CMD and data.
        int crc = CRC.crcb(total);
        byte[] crcb = new byte[2];
        // The CRC is written high byte first, the opposite of LEN's low-byte-first order.
        crcb[0] = pack[n++] = (byte)(crc>>>8);
        crcb[1] = pack[n++] = (byte)crc;
        return new Package(pack, skipOnError);
    }
    private Package createPackage(byte[] id, byte[] cmd, byte[] cmd_data){
        // Frames built without a flag get skipOnError false, so an error in them stops the batch.
        return createPackage(id, cmd, cmd_data, false);
    }

    /**
     * Добавляет пакет в очередь отправки
     * @param id - идентификатор пакета
     * @param cmd - команда
     * @param cmd_data - данные (массив параметров команды)
     * @return пакет
     */
    private Package addPackage(byte[] id, byte[] cmd, byte[] cmd_data){
        // Every command method goes through this overload, so every queued package stops the batch
        // on error.
        return addPackage(id, cmd, cmd_data, false);
    }
    private Package addPackage(byte[] id, byte[] cmd, byte[] cmd_data, boolean skipOnError){
        // The package is returned so callers can attach listeners to it, as the report methods do.
        Package pack = createPackage(id, cmd, cmd_data, skipOnError);
        mPackages.add(pack);
        return pack;
    }

    /**
     * Возвращает байтовое представление суммарной длины команды и её данных
     * @param cmd команда
     * @param cmd_data данные команды
     * @return массив из 2 байт, младший байт первым
     */
    private byte[] getLength(byte[] cmd, byte[] cmd_data){
        // putProduct's 70 data bytes plus 2 command bytes give 72, sent as 48 00. Lengths above
        // 65535 lose their high bits.
        int size = cmd.length + cmd_data.length;
        byte[] bytes = new byte[2];
        bytes[0] = (byte)size;
        bytes[1] = (byte)(size>>>8);
        return bytes;
    }

    /**
     * парсит поле LEN из ответного пакета
     * @param bytes массив байт поля LEN
     * @return значение длины
     */
    private int parseLength(byte[] bytes){
        // Masking each byte keeps it in 0..255, so FF 00 gives 255 rather than -1.
        return (bytes[0] & 0xFF) + ((bytes[1] & 0xFF)<<8);
    }

    /**
     * делает int из определенного кол-ва байтов, младший байт первым
     * @param bytes байты для парсинга
     * @return int сделанный из байтов
     */
    private int parseInt(byte... bytes) {
        // Bytes are combined low byte first, and each is masked so it is not sign-extended, so
        // (E5, 07) gives 2021. With four bytes and a top byte of 0x80 or more the result is
        // negative, and a fifth byte contributes nothing.
        int result = 0;
        int n = 0;
        for(byte aByte : bytes) {
            int b = aByte;
            b = b & 0x00FF;
            for(int i=0; i<n; i++){
                b = b << 8;
            }
            result = result | b;
            n++;
        }
        return result;
    }
    private long parseLong(byte... bytes) {
        // The same low-byte-first decoding as parseInt, but into a long so that eight bytes fit.
        long result = 0;
        int n = 0;
        for(byte aByte : bytes) {
            long b = aByte & 0x00FF;
            for(int i=0; i<n; i++){
                b = b << 8;
            }
            result = result | b;
            n++;
        }
        return result;
    }


    private int parseIntReverse(byte... bytes) {
        int result = 0;
        int n = bytes.length-1;
        for(int aByte : bytes) {
            int b = aByte;
            for(int i=0; i<n; i++){
                b = b << 8;
            }
            n--;
            result = result | b;
        }
        return result;
    }

    /**
     * делает массив байт из целочисленной переменной, младший байт первым
     * @param number число
     * @param len необходимое количество байтов на выходе
     * @return массив байт
     */
    private byte[] intToBytes(int number, int len){
        // 7888 with len 2 gives D0 1E, and any bits above the requested length are dropped.
        // Callers pass a len of at most 4.
        byte[] res = new byte[len];
        for(int i=0; i<len; i++){
            res[i] = (byte)(number>>>(i*8));
        }
        return res;
    }


    /**
     * делает массив байт из длинной целочисленной переменной, младший байт первым
     * @param number число long
     * @param len необходимое количество байтов на выходе
     * @return массив байт
     */
    private byte[] longToBytes(long number, int len){
        // 1250 with len 5 gives E2 04 00 00 00, and bits above len bytes are dropped.
        byte[] res = new byte[len];
        for(int i=0; i<len; i++){
            res[i] = (byte)(number>>>(i*8));
        }
        return res;
    }

}
