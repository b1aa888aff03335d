package com.dorvovan.oaf.api.printer;

/**
 * @Description
 * Printer 打印接口层
 */
public interface Printer {

    /**
     * 初始化打印机
     * @return int
     */
    int initPrinter();

    /**
     * 设置字体间距
     * @param  space 可识别的字体间距
     * @return int
     */
    int setLetterSpacing(int space);


    /**
     * 设置打印机打印灰度
     * param grey GrayLevel
     * @return int
     */
    int setConcentration(int grey);

    /**
     * 获取打印机状态
     * @return int
     */
    int getStatus();

    /**
     * 添加打印文本
     * @param  content 打印内容
     * @return int
     */
    int appendPrnStr(String content);

    /**
     * 走纸
     * @param  type 走纸单位类型：按点，或者按步长
     * @param  value 值
     */
    void feedPaper(int type, int value);

    /**
     *  开始打印：连续调用添加打印内容的接口（如appendPrnStr）后，最后调用此方法打印。
     * @return int
     */
    int startPrint();

}
