package ua.com.telvolio.fp;

/**
 * CRC-16 for MINI_TXX_FPXX frames. The callers fix only the width (16 bits, sent high byte first);
 * the parameters are CRC-16/CCITT-FALSE: polynomial 0x1021, initial value 0xFFFF, no reflection,
 * no final XOR ("123456789" gives 0x29B1).
 */
public class CRC {

    public static int crcb(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
