/*
 * Holds an advertisement's KTB name and beacon name as serializable strings, both starting empty
 * until a caller assigns them.
 */
package jp.talvolix.android.NewsReader.model

import java.io.Serializable

/**
 * 広告のデータを格納するクラス
 */
class Advertisement : Serializable {
    /**
     * KTB名を返す。
     *
     * @return KTB名
     */
    var ktbName: String = ""
    /**
     * ビーコン名を返す。
     *
     * @return ビーコン名
     */
    var beaconName: String = ""

    companion object {
        /**
         * シリアルバージョンUID
         */
        private const val serialVersionUID = -1L
    }
}
