/*
 * Shows one health check report, fetched from the server by check id, and can save the scrolled
 * report as a PNG picture. init reads the id, draws the empty state through updateDetail, then
 * calls getDetail. A successful reply fills mRecord and mReferences and calls updateDetail again
 * to fill each measurement row with its arrow and normal range. A status of 901 sends the user to
 * the login screen and closes this one. The save button draws the ScrollView into a bitmap and
 * hands it to savePic, which shows the ECG link again when it finishes.
 */
package com.caltevo.haieryl.module.usermanager;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltevo.haieryl.bean.HealthRecordBean;
import com.caltevo.haieryl.bean.ReferenceBean;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.common.XindiantuActivity;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.utils.TextUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 功能：体检报告详情
 */
@ContentView(id = R.layout.activity_healthrecorddetail)
public class HealthRecordDetailActivity extends BaseActivity {

    /**
     * Back button; the annotated onClick method closes the screen when it is tapped.
     */
    private ImageButton tv_left;
    private TextView tv_title;
    private TextView tv_name;
    private TextView tv_sex;
    private TextView tv_age;
    private TextView tv_record_no;
    private TextView tv_ssy_result;
    private TextView tv_szy_result;
    private TextView tv_ml_result;
    private TextView tv_xyang_result;
    private TextView tv_tw_result;
    private TextView tv_xt_result;
    private TextView tv_xd_result;
    private TextView tv_suggest;

    private TextView tv_ssy_ref;
    private TextView tv_szy_ref;
    private TextView tv_ml_ref;
    private TextView tv_xyang_ref;
    private TextView tv_tw_ref;
    private TextView tv_xt_ref;
    private LinearLayout layout_ssy;
    private LinearLayout layout_szy;
    private LinearLayout layout_ml;
    private LinearLayout layout_xyang;
    private LinearLayout layout_tw;
    private LinearLayout layout_xt;
    private LinearLayout layout_xdt;
    private LinearLayout layout_suggest;

    /**
     * Stays null until a reply carries a checkInfo object; updateDetail chooses between
     * placeholder text and real values on this field.
     */
    private HealthRecordBean mRecord;
    /**
     * Normal ranges from the server, looked up by indicator code; replaced only when the reply has
     * a non-empty list, otherwise the old entries stay.
     */
    private List<ReferenceBean> mReferences = new ArrayList<>();
    private TextView tv_tjdd;
    /**
     * Link to the ECG screen, made visible only when the reply has an ECG track. It is hidden
     * while the picture is drawn and made visible again in savePic's finally block.
     */
    private TextView showxindiantu;
    private Button tv_right;
    private TextView save;
    private LinearLayout tijianbaogao;
    private LinearLayout alltjibaogao;
    /**
     * The view whose whole content becomes the saved picture.
     */
    private ScrollView myscrolllayout ;

    @Override
    protected void init() {
        super.init();

        tv_title.setText("检测明细");
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setText("保存");
        // The save button starts hidden, and no shown code makes it visible.
        tv_right.setVisibility(View.GONE);

        // A missing extra comes back as 0, so 0 counts as "no id" and no request is sent.
        long checkId = getIntent().getLongExtra("checkId",0);
        if(checkId!=0){
            // Runs while mRecord is still null, so the name, sex, age and number read as empty or
            // zero and every measurement row is hidden until the reply arrives.
            updateDetail();
            getDetail(checkId);
        }else{
            JToast.show(mContext,"体检id不存在");
        }

        tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the ECG link first so it does not appear in the saved image.
                showxindiantu.setVisibility(View.GONE);
                Bitmap bitmap = getBitmapByView(myscrolllayout);
                // The file name ends in the report number; for report number A12 the path is
                // sdcard/Pictures/tjbgA12.png. mRecord is set only after a successful reply.
                savePic(bitmap, "sdcard/Pictures/tjbg" + mRecord.getReportNo() + ".png");
            }
        });
    }

    /**
     * 将整个scrollview的信息拼接在一起
     */
    public Bitmap getBitmapByView(ScrollView scrollView) {
        // Adds up the children's heights instead of using the visible viewport, so the bitmap
        // covers everything that can be scrolled to. For example, one child 2400 px tall inside an
        // 800 px viewport gives a bitmap as wide as the view and 2400 px high.
        int h = 0;
        Bitmap bitmap ;
        for (int i = 0; i < scrollView.getChildCount(); i++) {
            h += scrollView.getChildAt(i).getHeight();
            // Paints each child white so the picture gets a solid background where the layout has
            // none.
            scrollView.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
        }
        bitmap = Bitmap.createBitmap(scrollView.getWidth(), h, Bitmap.Config.RGB_565);
        final Canvas canvas = new Canvas(bitmap);
        scrollView.draw(canvas);
        return bitmap;
    }

    /**
     * Forces the view to the given size, draws it through its drawing cache and saves the result
     * under the same report-number path as the save button. layout is called once, then measure
     * with EXACTLY specs pins the measured size to width by height, and layout is called again
     * with that measured size.
     */
    private void layoutView(View v, int width, int height) {
        // 整个View的大小 参数是左上角 和右下角的坐标
        v.layout(0, 0, width, height);
        /**
         * 当然，measure完后，并不会实际改变View的尺寸，需要调用View.layout方法去进行布局。
         * 按示例调用layout函数后，View的大小将会变成你想要设置成的大小。
         */
        int measuredWidth = View.MeasureSpec.makeMeasureSpec(width,
                View.MeasureSpec.EXACTLY);
        int measuredHeight = View.MeasureSpec.makeMeasureSpec(height,
                View.MeasureSpec.EXACTLY);
        /**
         * 制定一个方式去 测量这个View
         * 两个参数 对应widthMeasureSpec heightMeasureSpec
         *
         */
        v.measure(measuredWidth, measuredHeight);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        v.setDrawingCacheEnabled(true);
        v.buildDrawingCache();
        // The copy is taken while the cache is still on, because turning the cache off lets the
        // view drop the cached bitmap.
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        savePic(bitmap, "sdcard/Pictures/tjbg" + mRecord.getReportNo() + ".png");
    }

    /**
     * Writes the bitmap as PNG to the given path and shows a toast only when the write gets
     * through. A missing directory or an I/O error is just printed to the log, and the user gets
     * no message.
     */
    private void savePic(Bitmap bitmap, String strFileName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(strFileName);
            if (null != fos) {
                // PNG is lossless, so the quality value 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
                Toast.makeText(mContext,"保存成功,请到相册中查看！",Toast.LENGTH_SHORT).show();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs on success and on failure alike, so the ECG link hidden before the capture is
            // always shown again.
            showxindiantu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Bound to the back button through the annotation rather than a listener set in code.
     */
    @OnClick(id = R.id.tv_left)
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_left:
                finish();
                break;
        }
    }

    /**
     * Requests the report for this check id together with the logged-in user's openId, and handles
     * the reply on the volley callback. A status of 0 is success, 901 means the login has expired,
     * and any other status shows the server's message.
     */
    private void getDetail(final long chekId) {
        String url = "http://203.0.113.10:80/haieryl/api/managerUser.do?action=queryCheckReportDetail&checkId=" + chekId + "&openId=" + MyApplication.getLoginUser().getOpenId();
        MyApplication.getVolleyHelper()._StringRequest(mContext,mTag, url, new DefaultVolleyRequest<String>(mContext){
            @Override
            protected void onResponse(final String response) throws Exception {
                Gson gson = new Gson();
                ResponseBean r = gson.fromJson(response, ResponseBean.class);
                if (r.status == 0) {
                    // The payload is turned back into text and read with org.json only to pull out
                    // ecgTrackZip. optString gives an empty string when that key is absent.
                    JSONObject json = new JSONObject(r.obj.toString());
                    final String ecgTrackZip = json.optString("ecgTrackZip");
                    // Empty text and the literal text "null" both count as having no ECG track, so
                    // the link stays as it is.
                    if(ecgTrackZip!=null&&!ecgTrackZip.equals("")&&!ecgTrackZip.equals("null")){
                        showxindiantu.setVisibility(View.VISIBLE);
                        showxindiantu.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent();
                                i.setClass(HealthRecordDetailActivity.this, XindiantuActivity.class);
                                // The ECG data string is handed to the ECG screen unchanged, under
                                // the key "datas".
                                i.putExtra("datas", ecgTrackZip);
                                startActivity(i);
                            }
                        });
                    }

                    // A missing checkInfo yields null, and then the earlier record is kept.
                    HealthRecordBean record = gson.fromJson(r.obj.getAsJsonObject().getAsJsonObject("checkInfo"), HealthRecordBean.class);
                    if (record != null) {
                        mRecord = record;
                    }
                    // toString on the JSON element returns JSON text with its quotes. A group name
                    // of Center A comes back as "Center A" in quotes, and the next line strips the
                    // quotes, giving 体检地点:Center A.
                    String tjdd = r.obj.getAsJsonObject().getAsJsonObject("group").get("groupName").toString();
                    tjdd =  tjdd.replaceAll("\"","");
                    tv_tjdd.setText("体检地点:"+tjdd);
                    // The TypeToken keeps the element type, so Gson builds ReferenceBean objects
                    // rather than generic maps.
                    List<ReferenceBean> references = gson.fromJson(r.obj.getAsJsonObject().getAsJsonArray("standardList"), new TypeToken<List<ReferenceBean>>() {
                    }.getType());
                    if (references != null && references.size() > 0) {
                        mReferences.clear();
                        mReferences.addAll(references);
                    }
                    // Redraws the screen now that the record and ranges have been replaced.
                    updateDetail();
                } else if (r.status == 901) {
                    JToast.show(mContext, "登录超时，请重新登录！");
                    Intent loginintent = new Intent();
                    loginintent.setClass(mContext, LoginActivity.class);
                    // Passes false so the login screen knows not to open the main screen
                    // afterwards; this screen then closes itself.
                    loginintent.putExtra("istostartmain", false);
                    startActivity(loginintent);
                    finish();
                } else {
                    JToast.show(mContext, r.msg);
                }
            }
        });
    }

    /**
     * With no record it clears the header and hides all seven measurement rows, leaving the
     * suggestion row as it is. With a record it fills the header, then each measurement in turn. A
     * zero reading means "not measured": that row is skipped and keeps whatever visibility it had,
     * which is hidden after init's first call.
     */
    private void updateDetail() {
        if (mRecord == null) {
            //给信息赋空值
            tv_name.setText(String.format(getResources().getString(R.string.string_nick_name), ""));
            tv_sex.setText(String.format(getResources().getString(R.string.string_sex), ""));
            tv_age.setText(String.format(getResources().getString(R.string.string_age), 0));
            tv_record_no.setText(String.format(getResources().getString(R.string.string_record_no), 0));

            layout_ssy.setVisibility(View.GONE);
            layout_szy.setVisibility(View.GONE);
            layout_ml.setVisibility(View.GONE);
            layout_xyang.setVisibility(View.GONE);
            layout_tw.setVisibility(View.GONE);
            layout_xt.setVisibility(View.GONE);
            layout_xdt.setVisibility(View.GONE);

        } else {
            //更新信息
            tv_name.setText(String.format(getResources().getString(R.string.string_nick_name), mRecord.getNickName()));
            // 1 shows 男 and 2 shows 女; any other value leaves the sex line as it was.
            int sex = mRecord.getSex();
            if (sex == 1) {
                tv_sex.setText(String.format(getResources().getString(R.string.string_sex), "男"));
            } else if (sex == 2) {
                tv_sex.setText(String.format(getResources().getString(R.string.string_sex), "女"));
            }
            tv_age.setText(String.format(getResources().getString(R.string.string_age), mRecord.getAge()));
            tv_record_no.setText(String.format(getResources().getString(R.string.string_record_no), mRecord.getReportNo()));

            //收缩压
            if (mRecord.getSystolic() != 0) {
                tv_ssy_result.setText(mRecord.getSystolic() + " mmHg");
                layout_ssy.setVisibility(View.VISIBLE);
                // Flag 1 adds a down arrow and flag 2 an up arrow to the right of the value. Any
                // other flag adds no arrow and does not clear one that is already there.
                if (mRecord.getSystolicFlag() == 1) {//偏低
                    tv_ssy_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
                } else if (mRecord.getSystolicFlag() == 2) {//偏高
                    tv_ssy_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_up, 0);
                }
                //找到对应的正常参考值
                ReferenceBean r = getReferenceByCode(1);
                if (r != null) {
                    // The range reads as minimum-maximum plus the unit. A maximum of zero drops
                    // the dash and the maximum, leaving only the minimum, as for a lower bound
                    // with no upper one.
                    String value = r.getMinValue() + (r.getMaxValue().intValue() != 0 ? ("-" + r.getMaxValue()) : "");
                    tv_ssy_ref.setText(value + " mmHg");
                }
            }
            //舒张压
            if (mRecord.getDisastolic() != 0) {
                tv_szy_result.setText(mRecord.getDisastolic() + " mmHg");
                layout_szy.setVisibility(View.VISIBLE);
                if (mRecord.getDisastolicFlag() == 1) {//偏低
                    tv_szy_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
                } else if (mRecord.getDisastolicFlag() == 2) {//偏高
                    tv_szy_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_up, 0);
                }

                //找到对应的正常参考值
                ReferenceBean r = getReferenceByCode(2);
                if (r != null) {
                    String value = r.getMinValue() + (r.getMaxValue().intValue() != 0 ? ("-" + r.getMaxValue()) : "");
                    tv_szy_ref.setText(value + " mmHg");
                }
            }
            //脉率
            if (mRecord.getPulse() != 0) {
                tv_ml_result.setText(mRecord.getPulse() + " bmp");
                layout_ml.setVisibility(View.VISIBLE);
                if (mRecord.getPulseFlag() == 1) {//偏低
                    tv_ml_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
                } else if (mRecord.getPulseFlag() == 2) {//偏高
                    tv_ml_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_up, 0);
                }
                //找到对应的正常参考值
                ReferenceBean r = getReferenceByCode(3);
                if (r != null) {
                    // Here the maximum is compared to zero directly, while the two pressure blocks
                    // compare its intValue.
                    String value = r.getMinValue() + (r.getMaxValue() != 0 ? ("-" + r.getMaxValue()) : "");
                    tv_ml_ref.setText(value + " bmp");
                }
            }
            //血氧
            if (mRecord.getOxygen() != 0) {
                tv_xyang_result.setText(mRecord.getOxygen() + " %");
                layout_xyang.setVisibility(View.VISIBLE);
                if (mRecord.getOxygenFlag() == 1) {//偏低
                    tv_xyang_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
                } else if (mRecord.getOxygenFlag() == 2) {//偏高
                    tv_xyang_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_up, 0);
                }
                //找到对应的正常参考值
                ReferenceBean r = getReferenceByCode(4);
                if (r != null) {
                    String value = r.getMinValue() + (r.getMaxValue()!=0 ? ("-" + r.getMaxValue()) : "");
                    tv_xyang_ref.setText(value + " %");
                }
            }
            //体温
            if (mRecord.getTemperature() != 0) {
                tv_tw_result.setText(mRecord.getTemperature() + " °C");
                layout_tw.setVisibility(View.VISIBLE);
                if (mRecord.getTemperatureFlag() == 1) {//偏低
                    tv_tw_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
                } else if (mRecord.getTemperatureFlag() == 2) {//偏高
                    tv_tw_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_up, 0);
                }
                //找到对应的正常参考值
                ReferenceBean r = getReferenceByCode(5);
                if (r != null) {
                    String value = r.getMinValue() + (r.getMaxValue()!=0 ? ("-" + r.getMaxValue()) : "");
                    tv_tw_ref.setText(value + " °C");
                }
            }
            //血糖
            if (mRecord.getBloodSugar() != 0) {
                tv_xt_result.setText(mRecord.getBloodSugar() + " mmol/L");
                layout_xt.setVisibility(View.VISIBLE);
                if (mRecord.getBloodSugarFlag() == 1) {//偏低
                    tv_xt_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_down, 0);
                } else if (mRecord.getBloodSugarFlag() == 2) {//偏高
                    tv_xt_result.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.arrow_up, 0);
                }
                //找到对应的正常参考值
                ReferenceBean r = getReferenceByCode(6);
                if (r != null) {
                    String value = r.getMinValue() + (r.getMaxValue()!=0 ? ("-" + r.getMaxValue()) : "");
                    tv_xt_ref.setText(value + " mmol/L");
                }
            }
            //血糖建议
            if (!TextUtils.isEmpty(mRecord.getBloodSugarSuggest())) {
                tv_suggest.setText(mRecord.getBloodSugarSuggest());
                layout_suggest.setVisibility(View.VISIBLE);
            } else {
                layout_suggest.setVisibility(View.GONE);
            }
            //心电图
            if (mRecord.getEcgResult()!=null&&!mRecord.getEcgResult().equals("null")) {
                String ecgresult = mRecord.getEcgResult();
                layout_xdt.setVisibility(View.VISIBLE);
                // Only text that contains a percent sign is URL-decoded as UTF-8; for example
                // a%20b becomes a b. If decoding throws, the raw text is shown instead.
                if(ecgresult.contains("%")){
                    try {
                        ecgresult = URLDecoder.decode(mRecord.getEcgResult(), "UTF-8");
                    } catch (Exception e) {
                        e.printStackTrace();
                        ecgresult = mRecord.getEcgResult();
                    }
                }

                tv_xd_result.setText(ecgresult);
            }
        }
    }

    /**
     * 根据指标code获取参考值信息
     */
    private ReferenceBean getReferenceByCode(int code) {
        // Returns the first entry whose standard code matches, scanning in list order; it returns
        // null when the list is empty or has no entry with that code.
        if (mReferences.size() > 0) {
            for (int i = 0; i < mReferences.size(); i++) {
                if (mReferences.get(i).getStandardCode() == code) {
                    return mReferences.get(i);
                }
            }
        }
        return null;
    }
}
