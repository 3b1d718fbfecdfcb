// Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo.SinaWeibo), an outside share SDK that no registry
// serves. Only the member the app calls: the platform name.
package cn.sharesdk.sina.weibo;

public class SinaWeibo {
    public static final String NAME = "SinaWeibo";
}
