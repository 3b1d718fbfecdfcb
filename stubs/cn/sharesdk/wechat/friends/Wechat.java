// Stand-in for ShareSDK's Wechat platform (cn.sharesdk.wechat.friends.Wechat), an outside share SDK that no registry
// serves. Only the member the app calls: the platform name.
package cn.sharesdk.wechat.friends;

public class Wechat {
    public static final String NAME = "Wechat";
}
