/*
 * Keeps a bounded list of 128-byte blocks taken from incoming sample buffers and returns them
 * joined into one fixed-size array. The block count, capacity, is maxSize / step * multiplier,
 * which is 2000 by default. refillPool resets the list to that many zeroed blocks, and setStep and
 * setMaxSize call it when their values change the count. The two select methods scan an input
 * buffer, append blocks that are not mostly 0xff bytes, drop the oldest to stay within capacity,
 * and copy the list out. While the resetting flag is set they only copy out, without scanning.
 */
package com.selvitro.kit;

import com.welvilio.sdk.agent.engine.external.AsynchronousInstrumentation;

import java.util.ArrayList;

public class SampleBufferPool {
    public static final int DEFAULT_STEP = 8;
    public static final int DEFAULT_MULTIPLIER = 4;
    public static final int DEFAULT_MAX_SIZE = 4000;
    private int capacity;   //容量，及当前需要采集的样本数量
    private int step;   //诊断采集间隔系数

    private int multiplier;
    private int maxSize;

    //数据缓存区：128字节定长内存块库
    public static final int BLOCK_SIZE = 128;
    private ArrayList<byte[]> blocks;

    /**
     * Shared instance returned by getInstance; the constructor is public too, so other instances
     * can exist.
     */
    private static SampleBufferPool instance = new SampleBufferPool();
    public SampleBufferPool() {
        step = DEFAULT_STEP;
        multiplier = DEFAULT_MULTIPLIER;
        maxSize = DEFAULT_MAX_SIZE;
        // With the defaults, 4000 / 8 * 4 = 2000. The block list starts empty, so until refillPool
        // runs, the unfilled part of the select methods' output stays zero.
        capacity = DEFAULT_MAX_SIZE / step * multiplier;

        blocks = new ArrayList<>();
    }

    private boolean resetting = false;
    /**
     * Static setter used by the delayed thread in setMaxSize; it returns the value it was given.
     */
    public static boolean setResetting(SampleBufferPool pool, boolean status){
        pool.resetting = status;
        return status;
    }


    //在线程安全前提下重新生成内存池
    public void refillPool(){
        // Clearing and refilling under the blocks lock keeps the select methods, which take the
        // same lock, from seeing a half-built list.
        synchronized (blocks) {
            blocks.clear();
            // The division is done first: with maxSize 4000, step 6 and multiplier 4, 4000 / 6 =
            // 666, so capacity is 2664.
            capacity = maxSize / step * multiplier;
            for (int i = 0; i < capacity; i++) {
                byte[] block = new byte[BLOCK_SIZE];
                blocks.add(block);
            }
        }
    }

    public static SampleBufferPool getInstance(){
        return instance;
    }

    public synchronized void setStep(int status, int samplingStep){
        int currentCapacity = capacity;
        step = samplingStep;

        //Block数量和样本数量分离
        // refillPool sets capacity together with the blocks, under their lock.
        if(currentCapacity != maxSize/step * step){
            // Reached when the old capacity differs from maxSize / step * step for the new step.
            // With maxSize 4000 and a step of 8 that is 4000 against a capacity of 2000, so the
            // pool is rebuilt, here to 2000 blocks again.
            refillPool();
        }
    }

    public void setMaxSize(int val){
        int currentCapacity = capacity;
        maxSize = val;
        // refillPool sets capacity together with the blocks, under their lock.
        if(currentCapacity != maxSize/step * multiplier){
            // Compares against the count refillPool will build: a new maxSize of 2000 with step 8
            // gives 2000 / 8 * 4 = 1000, which differs from 2000. So resetting is set before the
            // rebuild, and the select methods stop taking new blocks.
            resetting = true;
            refillPool();

            //采用非线程池方式使用线程，启动1s延时的内存池状态解除
            AsynchronousInstrumentation.threadStart(new Thread(){
                @Override
                public void run() {
                    super.run();
                    try {
                        // resetting stays set for about one second after the rebuild; each
                        // setMaxSize call that rebuilds starts its own thread, and the first one
                        // to wake clears the flag.
                        sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    setResetting(SampleBufferPool.this, false);
                }
            });
        }
    }


    /**
     * Splits the input into 128-byte blocks, four per 512 bytes, so only floor(length / 512) * 512
     * bytes are scanned. A 1300-byte input gives 2 * 4 = 8 blocks, and its last 276 bytes are
     * ignored.
     */
    public byte[] selectBlocks512(byte[] bytes){
        final int NumberOfRep = 4;
        //当内存池处于重建状态时，跳过数据更新过程
        if(!resetting) {
            int numOfSamplePerCard = bytes.length / 512;

            boolean test = false;
            boolean repeated = false;

            for (int i = 0; i < numOfSamplePerCard * NumberOfRep; i++) {
                //在采集矩阵中查找数据
                test = true;
                int zeros = 0;
                for (int j = 0; j < BLOCK_SIZE; j++) {
                    if (bytes[i * BLOCK_SIZE + j] == (byte) 0xff) {
                        zeros++;
                        // A block is rejected once 120 of its 128 bytes equal 0xff, whatever the
                        // counter's name; the inner loop stops at that point.
                        if (zeros >= 120) {
                            test = false;
                            break;
                        }
                    }
                }

                if (test) {
                    //存储有效数据块
                    final byte[] block = new byte[BLOCK_SIZE];
                    synchronized (blocks) {
                        System.arraycopy(bytes, i * BLOCK_SIZE, block, 0, BLOCK_SIZE);
                        blocks.add(block);

                        //控制循环缓冲区大小不溢出，相当于采用数组循环缓冲区算法
                        if (blocks.size() > capacity) {
                            // Removing index 0 drops the oldest block, so the list keeps the
                            // newest capacity blocks; remove(0) shifts every remaining element.
                            blocks.remove(0);
                        }
                    }
                    // The first accepted block of each call is stored five times in all, once
                    // above and four times here, so it takes five slots of the ring.
                    if(!repeated) {
                        //本次调用中首个有效数据块额外重复存储4次
                        synchronized (blocks) {
                            for (int k = 0; k < 4; k++) {
                                final byte[] reqBlock = new byte[BLOCK_SIZE];

                                System.arraycopy(bytes, i * BLOCK_SIZE, reqBlock, 0, BLOCK_SIZE);
                                blocks.add(reqBlock);
                                if (blocks.size() > capacity) {
                                    blocks.remove(0);
                                }
                            }
                            //样本多次存储结束，则解除其他样本存储条件
                            repeated = true;
                        }
                    }
                }
            }
        }

        //循环缓冲区自由生成样本数据集
        byte[]bytes1;
        synchronized (blocks) {
            // The output always has capacity * 128 bytes, oldest block first; if the list holds
            // fewer blocks, the tail stays zero.
            bytes1 = new byte[capacity*BLOCK_SIZE];
            for (int i = 0; i < blocks.size(); i++) {
                System.arraycopy(blocks.get(i), 0, bytes1, i * BLOCK_SIZE, BLOCK_SIZE);
            }
        }
        return bytes1;
    }

    /**
     * Scans exactly 96 blocks, the first 12288 bytes, whatever the input length, so the input must
     * hold at least that many bytes. A block is rejected from 32 bytes equal to 0xff, and no block
     * is repeated.
     */
    public byte[] selectBlocksStride(byte[] bytes){
        //当内存池处于重建状态时，跳过数据更新过程
        if(!resetting) {
            int numOfSamplePerCard = 96;

            boolean test = false;

            for (int i = 0; i < numOfSamplePerCard; i++) {
                //在采集矩阵中查找数据
                test = true;
                int zeros = 0;
                for (int j = 0; j < BLOCK_SIZE; j++) {
                    if (bytes[i * BLOCK_SIZE + j] == (byte) 0xff) {
                        zeros++;
                        if (zeros >= 32) {
                            test = false;
                            break;
                        }
                    }
                }

                if (test) {
                    //存储有效数据块
                    synchronized (blocks) {
                        final byte[] block = new byte[BLOCK_SIZE];
                        System.arraycopy(bytes,i*BLOCK_SIZE,block,0,BLOCK_SIZE);
                        blocks.add(block);

                        //控制循环缓冲区大小不溢出，相当于采用数组循环缓冲区算法
                        if (blocks.size() > capacity) {
                            blocks.remove(0);
                        }
                    }
                }
            }
        }

        //循环缓冲区自由生成样本数据集
        byte[]bytes1;
        synchronized (blocks) {
            // Same copy-out as in selectBlocks512.
            bytes1 = new byte[capacity*BLOCK_SIZE];
            for (int i = 0; i < blocks.size(); i++) {
                System.arraycopy(blocks.get(i), 0, bytes1, i * BLOCK_SIZE, BLOCK_SIZE);
            }
        }
        return bytes1;
    }
}
