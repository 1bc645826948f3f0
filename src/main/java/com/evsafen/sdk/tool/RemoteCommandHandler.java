/*
 * Holds the single listener and the command names it wants. RemoteCommandReceiver uses checkInList
 * to filter incoming commands, then invokes the listener.
 */
package com.evsafen.sdk.tool;

import java.util.ArrayList;
import java.util.List;

/**
 * 用此类来处理发布指令，是单例模式
 */
public class RemoteCommandHandler {
    private static  RemoteCommandHandler sInstance=new RemoteCommandHandler();
    private  RemoteCommandHandler(){}
    public static RemoteCommandHandler getInstance(){
        return sInstance;
    }
    public RemoteCommandListener remoteCommandListener;
    //需要监听的指令的列表
    public List<String> commandList =new ArrayList<String>();

    /**
     * command 需要监听的LogDog指令广播列表
     *
     * @param commands 指令列表
     * @param listener 指令事件的回调listener
     */
    public void registerRemoteComandListener(List<String> commands,RemoteCommandListener listener){
        // Both the list and the listener are replaced at once. The caller's list is used directly;
        // a null list makes checkInList throw.
        this.commandList=commands;
        this.remoteCommandListener =listener;
    }
    /**
     * The match ignores case, so "Restart" matches "restart". An empty list returns false, and a
     * null command throws once the loop runs.
     */
    public boolean checkInList(String command){
       for(String cmd:commandList){
            if(command.equalsIgnoreCase(cmd)){
                return true;
            }
       }
       return false;
    }
    /**
     * The callback is a no-op by default; subclasses override it to act on commands.
     */
    public static abstract class RemoteCommandListener
    {
        /**
         * 指令的回调
         *
         * @param comand 收到的指令
         * @param uuid 广播中带的uuid
         * @param args 指令的参数
         */
        public void onCommandRecevie(String comand,String uuid,String args){}
    }
}
