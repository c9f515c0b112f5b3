package cn.tallario.ikiw_vinocr;

/**
 * The caller's side of the scanner screen: the code that NativePageActivity returns as its result
 * code together with the extra "respond".
 */
public class VinModule {
    public static final int REQUEST_CODE = 1000;
}
