package ua.com.telvolio.fp.driver;

/**
 * Описание кодов ошибок из пакета NAC1. The device's code table is not part of this code, so every
 * code is reported by its number.
 */
class MINI_TXX_FPXX_NAC1_ERROR_LIST {

    static String getErrorDescription(int code) {
        // decodeResetError passes a signed byte; only its 8 bits are the code.
        if (code < 0) code &= 0xFF;
        return String.format("Неизвестная ошибка 0x%02X", code);
    }
}
