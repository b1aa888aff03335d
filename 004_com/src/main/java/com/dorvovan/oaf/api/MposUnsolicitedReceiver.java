/*
 * Runs as a background loop that reads unsolicited device reports. Each pass blocks on a shared
 * CyclicBarrier until another thread also awaits it. It then reads frames over USB when IOFlag is
 * 1, or over Bluetooth otherwise, and hands each frame to the ResponseHandler. The returned
 * command code 1c0e or b1d0 keeps it reading. Any other code resets the barrier and goes back to
 * waiting.
 */
package com.dorvovan.oaf.api;

import com.dorvovan.oaf.datahub.io.CyclicBarrierHolder;
import com.dorvovan.oaf.datahub.io.InstructionExecutor;
import com.dorvovan.oaf.datahub.io.ResponseHandler;
import com.dorvovan.oaf.datahub.io.connect.BluetoothConnect;
import com.dorvovan.oaf.datahub.io.connect.USBConnect;

import java.util.concurrent.BrokenBarrierException;

/**
 * 此类用于监听多线程主动回报数据的解析工作
 */
public class MposUnsolicitedReceiver implements Runnable {
	private ResponseHandler listener;
	/**
	 * A value of 1 selects the USB connection; any other value selects Bluetooth.
	 */
	private int IOFlag;
	
	public MposUnsolicitedReceiver(ResponseHandler listener,int ioflag){
		this.listener=listener;
		this.IOFlag=ioflag;
	}
	
	@Override
    public void run() {
		while(true){
			Boolean isTrue=true;
			try {
				System.out.println("0lock");
				// Blocks until the other party reaches the same barrier; an interrupt here ends
				// the thread.
				CyclicBarrierHolder.getInstance().getBarrier().await();
			} catch (InterruptedException e) {
				e.printStackTrace();
				return;
			} catch (BrokenBarrierException e) {
				// the other party timed out: make the barrier whole again and wait anew
				e.printStackTrace();
				CyclicBarrierHolder.getInstance().getBarrier().reset();
				continue;
			}
			System.out.println("unlock");
			//内循环监听
			while(true){
				System.out.println("进入内循环");
				if(isTrue){
					String cmdCode;
					// A new InstructionExecutor is built around the chosen connection for every
					// frame read.
					if (IOFlag == 1) {
						cmdCode = listener
								.onReceive(new InstructionExecutor(USBConnect
										.getInstance()).receive());
					} else {
						cmdCode = listener
								.onReceive(new InstructionExecutor(BluetoothConnect
										.getInstance()).receive());
					}
					// The match ignores case. Resetting before the break lets the next await at
					// the top of the outer loop start a fresh round.
					if (!cmdCode.equalsIgnoreCase("1c0e") && !cmdCode.equalsIgnoreCase("b1d0")) {
						System.out.println("退出内循环");
						System.out.println("lock");
						CyclicBarrierHolder.getInstance().getBarrier().reset();
						break;
					}
				}
			}
		}
	}
	
}
