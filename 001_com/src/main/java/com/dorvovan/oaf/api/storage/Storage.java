package com.dorvovan.oaf.api.storage;

/**
 * @Description
 * 存储定义一个逻辑空间，用于存取固定格式的数据，存储的数据事件通过回掉方法OnStorageListener接口中定义方法返回
 */
public interface Storage {

    /**
     * 逻辑空间存储数据
     * @param tag 存储标识
     * @param data 存储数据
     * @param listener 存储事件结果返回
     */
    void writeRecord(int tag, byte[] data, OnStorageListener listener);

    /**
     * 逻辑空间查询数据
     * @param tag 存储标识
     * @param listener 查询事件结果返回
     */
    void readRecord(int tag, OnStorageListener listener);

    /**
     * 逻辑空间删除数据
     * @param listener 删除事件结果返回
     */
    void deleteAllRecord(OnStorageListener listener);

    /**
     * 逻辑空间删除数据
     * @param tag 存储标识
     * @param listener 删除事件结果返回
     */
    void deleteOneRecord(int tag, OnStorageListener listener);

}
