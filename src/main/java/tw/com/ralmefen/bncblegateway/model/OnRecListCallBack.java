/*
 * Callbacks from a recording list: row selected with position and count, row clicked, header
 * button, list scrolled.
 */
package tw.com.ralmefen.bncblegateway.model;

import java.util.ArrayList;
import java.util.HashMap;

public interface OnRecListCallBack {
    void isSelected(String fileName, int position, int cnt);

    void isClick(String fileName);

    void headerBtnClick();

    void isScroll(ArrayList<String> mData, HashMap<String, RecList> mRecordList, int p, int r);
}
