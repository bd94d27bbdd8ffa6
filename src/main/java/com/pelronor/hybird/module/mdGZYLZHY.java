/*
 * Connects web-page calls to a face SDK. `init` starts the SDK and always answers code 0.
 * `startRecog` turns page options into a `Bundle` and registers this module as the SDK listener.
 * Once camera permission is granted, it runs the SDK's environment check, sets the parameters and
 * begins recognition. The outcome arrives later through `onFinish`, which replies on the callback
 * id that `startRecog` stored in `recogCallback`. `qualityDetection` and `faceDetection` instead
 * decode a Base64 image to a `Bitmap` and answer on their own callback within the same call.
 */
package com.pelronor.hybird.module;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;

import com.aeye.face.AEFaceInterface;
import com.aeye.face.AEFacePack;
import com.aeye.sdk.AEFaceTools;
import com.pelronor.hybird.md.engine.bridge.MDModule;
import com.pelronor.hybird.md.engine.util.PermissionUtils;
import com.pelronor.hybird.md.engine.webview.MDWebview;

import org.json.JSONException;
import org.json.JSONObject;

public class mdGZYLZHY extends MDModule implements AEFaceInterface{

    /**
     * Set by each `startRecog` call and read only by `onFinish`, so a second `startRecog` before
     * the first finishes redirects the result to the newer callback; it is null until `startRecog`
     * has run once.
     */
    String recogCallback;

    public mdGZYLZHY(Context context, MDWebview mdWebview) {
        super(context, mdWebview);
    }

    /**
     * Ignores `paramsStr` and replies `{"code":0}` right after `AEYE_Init` returns, whatever the
     * SDK did.
     */
    public void init(String paramsStr,String thisCallback){
        AEFacePack.getInstance().AEYE_Init(mContext);
        JSONObject json = new JSONObject();
        try {
            json.put("code",0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        excuteCallback(thisCallback,json.toString(),null);
    }

    /**
     * 开启识别
     * @param thisCallback 识别结果返回
     */
    public void startRecog(final String jsonParam, String thisCallback) {
        // Stored before parsing so that the JSON error path below, which goes through `onFinish`,
        // can still reach this same callback.
        recogCallback = thisCallback;
        try {
            JSONObject json = new JSONObject(jsonParam);
            // `optInt` yields 0 for a missing or non-numeric key, so every page option defaults to
            // 0; for example, omitting "timeout" sends `ModelOverTime` 0.
            int timeout = json.optInt("timeout");
            int poseNum = json.optInt("poseNum");
            int aliveFirstMotion = json.optInt("aliveFirstMotion");
            int onlyAlive = json.optInt("onlyAlive");
            int isVoice = json.optInt("isVoice");
            int qualitySwitch = json.optInt("qualitySwitch");
            int isFixMotion = json.optInt("isFixMotion");
            int lostFace = json.optInt("lostFace");
            int cameraId = json.optInt("cameraId");
            final Bundle paras = new Bundle();
            paras.putInt("ModelOverTime", timeout);	//超时设置
            paras.putInt("AliveMotionNum", poseNum);//活体验证动作数量
            paras.putInt("AliveFirstMotion", aliveFirstMotion);//活体验证首个动作
            paras.putInt("AliveSwitch", onlyAlive);//活体验证是否开启
            paras.putInt("VoiceSwitch", isVoice);//语音提示是否开启
            // Unlike the values above, the success frame count of 5 and the back-button flag of 1
            // are fixed here and cannot be set from the page.
            paras.putInt("ContinueSuccessDetectNum", 5);//连续识别成功的帧数
            paras.putInt("QualitySwitch", qualitySwitch);//人脸采集的时候是否开启质量检测
            paras.putInt("AliveFixMotionSwitch", isFixMotion);//是否开启定制动作开关
            paras.putInt("ContinueFailDetectNum", lostFace);//出现几次无法识别人脸，则报错退出
            paras.putInt("ShowBackButton", 1);//是否显示返回按键
            paras.putString("toptitle", "");//界面的顶部提示语
            paras.putInt("CameraId", cameraId);

            // The listener is registered before the permission request, so every SDK event from
            // this run goes to this instance.
            AEFacePack.getInstance().AEYE_SetListener(this);
            String[] permissions = {Manifest.permission.CAMERA};
            // The SDK calls run only after permission is granted, in the order check, configure,
            // begin, so the parameters are in place before recognition starts; the size argument
            // evaluates to 209715200, which fits in an int.
            setPermiss(permissions, new PermissionUtils.OnPermissionListener() {
                public void onPermissionGranted() {
                    AEFacePack.getInstance().AEYE_EnvCheck(mContext,50*1024*1024*4);
                    AEFacePack.getInstance().AEYE_SetParameter(paras);
                    AEFacePack.getInstance().AEYE_BeginRecog(mContext);
                }
                public void onPermissionDenied(String[] deniedPermissions) {

                }
                });
        } catch (JSONException e) {
            e.printStackTrace();
            // Malformed `jsonParam` is reported as code -1 with the parser message through the
            // same path a normal result takes.
            onFinish(-1, e.getMessage());
        }
    }

    /**
     * 人脸质量检测
     */
    public void qualityDetection(String paramsStr, String thisCallback) {
        try {
            JSONObject json = new JSONObject(paramsStr);
            String imageStr = json.optString("base64Data");
            byte[] decode = Base64.decode(imageStr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);

            int qualityCode = AEFaceTools.getInstance().AEYE_QualityDetect(bitmap);

            JSONObject jsonResult = new JSONObject();
            jsonResult.put("code",0);
            jsonResult.put("quality",qualityCode);
            excuteCallback(thisCallback,jsonResult.toString(),null);
        } catch (JSONException e) {
            e.printStackTrace();
            excuteCallback(thisCallback,"{\"code\":-1}",null);
        }
    }

    /**
     * 人脸检测(图片有无人脸)
     */
    public void faceDetection(String paramsStr, String thisCallback) {
        try {
            JSONObject json = new JSONObject(paramsStr);
            String imageStr = json.optString("base64Data");
            byte[] decode = Base64.decode(imageStr, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decode, 0, decode.length);
            Rect[] rects = AEFaceTools.getInstance().AEYE_FaceDetect(bitmap);
            JSONObject jsonResult = new JSONObject();
            if (rects != null) {
                jsonResult.put("code",0);
            } else {
                jsonResult.put("code",-1);
            }
            excuteCallback(thisCallback,jsonResult.toString(),null);
        } catch (JSONException e) {
            e.printStackTrace();
            excuteCallback(thisCallback,"{\"code\":-1}",null);
        }
    }

    /**
     * The start, process and prompt events are ignored; `onFinish` is the only listener event that
     * reaches the page.
     */
    @Override
    public void onStart(int errorcode, String message) {

    }

    @Override
    public void onProcess(int errorcode, String message) {

    }

    @Override
    public void onPrompt(int code, String message) {

    }

    /**
     * Sends `{"code":errorcode,"data":message}` to `recogCallback`; the SDK and `startRecog`'s
     * parse-error path both end here.
     */
    @Override
    public void onFinish(int errorcode, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("code",errorcode);
            json.put("data",message);
            excuteCallback(recogCallback,json.toString(),null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
