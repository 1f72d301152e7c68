package jp.talvolix.android.NewsReader.model

import java.io.Serializable

/**
 * チャンネルヘッドのデータを格納するコンテナクラス
 */
class ChannelHead : Serializable {

    /**
     * チャンネルヘッドのタイトル。
     */
    private var title = ""
    /**
     * チャンネルの作成日
     */
    private var dateCreated = ""
    /**
     * チャンネルの更新日
     */
    private var dateModified = ""
    /**
     * チャンネルの所有者名
     */
    private var ownerName = ""
    /**
     * ユーザに対してチャンネルを送付しているかどうか
     * チャンネルを送付している場合にtrueを設定する。
     */
    private var send: Boolean = false
    /**
     * altetra を有効にするかどうかのフラグを返す。
     *
     * @return altetra を有効にするかどうかのフラグ
     */
    /**
     * altetra を有効にするかどうかを設定する。
     *
     * @param altetraEnabled altetra を有効にするかどうか
     */
    /**
     * altetra を有効にするかどうかのフラグ
     */
    var isAltetraEnabled: Boolean = false
    /**
     * ad_plus_KTB_url を返す。
     *
     * @return ad_plus_KTB_url
     */
    /**
     * ad_plus_KTB_url を設定する。
     *
     * @param adPlusKTBUrl ad_plus_KTB_url
     */
    /**
     * ad_plus_KTB_url
     */
    var adPlusKTBUrl = ""
    /**
     * ad_plus_beacon_url を返す。
     *
     * @return ad_plus_beacon_url
     */
    /**
     * ad_plus_beacon_url を設定する。
     *
     * @param adPlusBeaconUrl ad_plus_beacon_url
     */
    /**
     * ad_plus_beacon_url
     */
    var adPlusBeaconUrl = ""

    /**
     * チャンネルヘッドのタイトルを設定する。
     *
     * @param title チャンネルヘッドのタイトル
     */
    fun setTitle(title: String) {
        this.title = title
    }

    /**
     * チャンネルの作成日を設定する。
     *
     * @param dateCreated チャンネルの作成日
     */
    fun setDateCreated(dateCreated: String) {
        this.dateCreated = dateCreated
    }

    /**
     * チャンネルの更新日を設定する。
     *
     * @param dateModified チャンネルの更新日
     */
    fun setDateModified(dateModified: String) {
        this.dateModified = dateModified
    }

    /**
     * チャンネルの所有者名を設定する。
     *
     * @param ownerName チャンネルの所有者名
     */
    fun setOwnerName(ownerName: String) {
        this.ownerName = ownerName
    }

    /**
     * ユーザに対してチャンネルを送付しているかどうかを設定する。
     *
     * @param send ユーザに対してチャンネルを送付しているかどうか
     */
    fun setSend(send: Boolean) {
        // These fields are private and have no getters, so the values set here are read only by
        // toString.
        this.send = send
    }

    /**
     * ChannelHeadオブジェクトを文字列に変換する。
     *
     * @return ChannelHeadオブジェクト
     */
    override fun toString(): String {
        // The output includes the ad-plus URLs but leaves out isAltetraEnabled.
        return "title:" + this.title + "\n" +
                "dateCreated:" + this.dateCreated + "\n" +
                "dateModified:" + this.dateModified + "\n" +
                "ownerName:" + this.ownerName + "\n" +
                "send:" + this.send + "\n" +
                "ad_plus_KTB_url:" + this.adPlusKTBUrl + "\n" +
                "ad_plus_beacon_url:" + this.adPlusBeaconUrl
    }
}
