// Stand-in for ShareSDK's QQ platform (cn.sharesdk.tencent.qq.QQ), an outside share SDK that no registry
// serves. Only the member the app calls: the platform name.
package cn.sharesdk.tencent.qq;

public class QQ {
    public static final String NAME = "QQ";
}
