package com.daltetra.utils;

import android.net.Uri;

import com.daltetra.Gl4Application;

/**
 * URL and markup helpers for markdown rendered in a WebView.
 */
public final class MarkdownImages {

    /**
     * Wraps each image that is not already inside a link in a link to its
     * {@code data-original} source, or its {@code src} if there is none. Images with
     * {@code data:} sources are left alone.
     */
    public static final String LINK_SCRIPT = "(function(){"
            + "var imgs=document.querySelectorAll('img');"
            + "for(var i=0;i<imgs.length;i++){"
            + "var img=imgs[i];"
            + "if(img.closest('a'))continue;"
            + "var u=img.getAttribute('data-original')||img.getAttribute('src');"
            + "if(!u||u.indexOf('data:')===0)continue;"
            + "var a=document.createElement('a');a.href=u;"
            + "img.parentNode.insertBefore(a,img);a.appendChild(img);"
            + "}})();\n";

    /**
     * Builds the absolute URL of a file in a repository on the current instance.
     */
    public static String fileUrl(String group, String project, String branch, String path) {
        // "./a.png" and "/a.png" both become "a.png", so the result has exactly one slash after
        // the branch. path must not be null.
        if (path.startsWith("./")) {
            path = path.substring(2);
        }
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        // Slashes stay literal in branch and path, e.g. "feature/x y" becomes "feature/x%20y";
        // group and project are inserted as given.
        return Gl4Application.get().getInstanceUrl() + "/" + group + "/" + project + "/-/blob/"
                + Uri.encode(branch, "/") + "/" + Uri.encode(path, "/");
    }

    /**
     * An {@code <img>} tag with the escaped source, escaped alt text and escaped
     * {@code data-original} attribute.
     */
    public static String embeddedImage(String src, String alt, String original) {
        return "<img src=\"" + attr(src) + "\" alt=\"" + attr(alt)
                + "\" data-original=\"" + attr(original) + "\">";
    }

    /**
     * The escaped {@code data-original} attribute, with a leading space.
     */
    public static String originalAttribute(String original) {
        return " data-original=\"" + attr(original) + "\"";
    }

    private static String attr(String value) {
        if (value == null) {
            return "";
        }
        // escape for use inside a double-quoted HTML attribute
        return value.replace("&", "&amp;").replace("\"", "&quot;")
                .replace("<", "&lt;").replace(">", "&gt;");
    }

    private MarkdownImages() {
    }
}
