/*
 * Builds an HTML page for a 48-pixel-high banner: the current banner image from Utils, linked to
 * its tracking URL, with an info icon in the corner that slides out an attribution label.
 */
package com.sybenex.sdk.utils;

public class HtmlString {
    // built on each call, so the page links the banner that is current then
    public static String jsString() {
        // jQuery is loaded from its CDN. A click on the icon swaps its src between the info and
        // close images by comparing it with the literal info URL, and animates the label's width
        // open or shut over 400 ms.
        return "<!DOCTYPE html>" +
            "<html lang=\"en-US\">" +
            " <head> " +
            "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\"> " +
            "<meta charset=\"utf-8\"> " +
            " <style> " +
            "div, img{margin: 0px;padding: 0px;display: block; } " +
            " a{color: #fff;text-decoration: none; } " +
            " #toogle-content{white-space: nowrap;display: none;background-color: rgba(32, 34, 38, 100);border-radius: 0px 10px 10px 0px;line-height: 22px;font-size: 16px;padding: 0px 10px 0px 10px; } " +
            " #toggle-container{display: inline-block;position: absolute;left: 0px;bottom: 0px;height: 22px; } " +
            " .clearfix{clear: both; } " +
            " body{padding: 0px;margin: 0px;text-align: center;height: 48px; } " +
            " .info{width: 100%; } " +
            " #dummy{display: none; } " +
            " </style></head><body> <div class=\"info\" style=\"position: relative;height:48px; display: inline-block\" > " +
            "<a href=\""+ escapeAttribute(Utils.CURRENT_BANNER_TRACKING_URL)+"\" >" +
            "<img src=\"" + escapeAttribute(Utils.CURRENT_BANNER_URL) + "\" width=\"100%\" height=\"48px\"/></a> " +
            "<div id=\"toggle-container\" >" +
            "<div style=\"display:inline-block;float:left\">" +
            "<img src=\"http://apps.brightforge.example/HasOfferSDK/img/ic_action_info.png\" alt=\"close_image\" id=\"close_image\" class=\"show_hide\" width=\"22px\" height=\"22px\">" +
            "<img id=\"dummy\" src=\"http://apps.brightforge.example/HasOfferSDK/img/ic_action_close.png\">" +
            "</div>" +
            "<div style=\"display:inline-block;float:left\"><div id=\"toogle-content\">" +
            "<a href=\"http://www.plumvale.example/\" >Ad by Plumvale</a></div></div><div class=\"clearfix\"></div> </div> " +
            "</div><script src=\"https://ajax.googleapis.com/ajax/libs/jquery/1.9.1/jquery.min.js\" type=\"text/javascript\"></script>" +
            "<script>$(document).ready(function () { $(\".show_hide\").click(function () {" +
            "var infoUrl = \"http://apps.brightforge.example/HasOfferSDK/img/ic_action_info.png\";" +
            "var closeUrl = \"http://apps.brightforge.example/HasOfferSDK/img/ic_action_close.png\";" +
            "var a = $(this).attr(\"src\");" +
            "if(a==infoUrl){$(this).attr(\"src\",closeUrl);}else{$(this).attr(\"src\",infoUrl);} " +
            "$(\"#toogle-content\") .animate({width: \"toggle\"},400,function(){ $(\"#toggle-container\").css('width', 'auto');});});});</script></body></html>";
    }

    /**
     * Escapes the five characters that could end or break a double-quoted attribute. For example,
     * a"b&c becomes a&quot;b&amp;c. String.valueOf turns null into the text null. The builder
     * starts at the input's length and grows as entities are added.
     */
    private static String escapeAttribute(String value) {
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
