/*
 * Holds one permission name string as a constant that other code can reference.
 */
package com.dorriro.travelsns;

public final class Manifest {

  public static final class permission {
    /**
     * 设置JPUSH使用
     **/
    public static final String JPUSH_MESSAGE = "com.dorriro.travelsns.permission.JPUSH_MESSAGE";
  }

}
