package ua.com.telvolio.gscafe.dialog;

/**
 * Implementers validate the code themselves. DialogExciseStamps returns false for a duplicate or
 * invalid code.
 */
public interface OnExciseStampInputListener {
    /**
     * Вызов происходит когда подтвержден ввод кода
     * Проверку нужно осуществлять в обработчике
     * @return boolean  признак начала закрытия диалога
     */
    boolean onExciseStampInput(String exciseStamp);
}
