/*
 * Four dimension resource ID constants, each a fixed int.
 */
package resources;

public final class DimenRes {

    public static final int dimenIdFirst = 2131165424;
    public static final int dimenIdFourth = 2131165429;
    public static final int dimenIdSecond = 2131165425;
    public static final int dimenIdThird = 2131165426;

}
