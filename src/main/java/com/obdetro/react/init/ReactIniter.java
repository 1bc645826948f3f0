/*
 * Describes one request to launch a React page or business bundle. It holds the project, module,
 * launch options, splash choices, transition style and whether a view should be built. It is built
 * only through Builder, and each build gets a random uuid. That uuid tells apart two requests with
 * identical settings and keys their root views. It is Serializable so it can travel under
 * INTENT_REACT_INITER. Only initSuccess and errorMessage can change after construction, to record
 * the outcome of initialization.
 */
package com.obdetro.react.init;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

/**
 * 初始化信息
 */
public class ReactIniter implements Serializable {
    /**
     * A fixed serial id keeps serialized instances readable across builds of this class.
     */
    private static final long serialVersionUID = 8436093094038426302L;

    public static final String INTENT_REACT_INITER = "INTENT_REACT_INITER";

    //业务唯一Id
    public final String projectID;
    public final String uuid;
    // 是否初始化View（如果为false，则仅如果业务Bundle，不用于显示页面）
    public final boolean shouldInitView;
    //是否展示无内容的加载框
    public final boolean emptyProgressDialog;
    //加载图的资源Id
    public final int launchImageId;
    //是否自定义加载图
    public final boolean launchImageCustomImpl;
    //是否透明的容器背景
    public final boolean transparentContainer;
    //跳转动画风格
    public final TransitionStyle transitionStyle;
    //传递的的参数
    public final HashMap<String, Serializable> launchOptions;
    //页面Module名称
    public final String moduleName;
    //初始化是否成功
    public boolean initSuccess = true;
    //初始化失败之后出现的异常信息
    public String errorMessage;

    private ReactIniter(Builder builder) {
        this.projectID = builder.projectID;
        this.moduleName = builder.moduleName;
        this.launchOptions = builder.launchOptions;
        this.shouldInitView = builder.shouldInitView;
        this.emptyProgressDialog = builder.emptyProgressDialog;
        this.launchImageId = builder.launchImageId;
        this.launchImageCustomImpl = builder.launchImageCustomImpl;
        this.transparentContainer = builder.transparentContainer;
        // Generated per instance, not taken from the builder, so building twice from one Builder
        // gives two distinct requests.
        this.uuid = UUID.randomUUID().toString();
        this.transitionStyle = builder.transitionStyle;
    }

    public static Builder getBuilder() {
        return new Builder();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ReactIniter)) {
            return false;
        }
        // Equality compares the full toString text, which includes uuid, so separately built
        // instances are never equal. Because initSuccess and errorMessage are part of that text,
        // equality and hashCode change when those fields are set.
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return this.toString().hashCode();
    }

    @Override
    public String toString() {
        return "ReactIniter{" +
                "projectID='" + projectID + '\'' +
                ", uuid='" + uuid + '\'' +
                ", shouldInitView=" + shouldInitView +
                ", emptyProgressDialog=" + emptyProgressDialog +
                ", launchImageId=" + launchImageId +
                ", launchImageCustomImpl=" + launchImageCustomImpl +
                ", transitionStyle=" + transitionStyle +
                ", transparentContainer=" + transparentContainer +
                ", launchOptions=" + launchOptions +
                ", moduleName='" + moduleName + '\'' +
                ", initSuccess=" + initSuccess +
                ", errorMessage='" + errorMessage + '\'' +
                '}';
    }

    public enum TransitionStyle {
        DEFAULT,
        FROM_TOP;

        /**
         * Underscores are removed from the constant names, and the match ignores case. "fromTop"
         * or "FROMTOP" gives FROM_TOP, but "from_top" keeps its underscore and gives DEFAULT. Null
         * and unknown strings also give DEFAULT.
         */
        public static TransitionStyle parse(String style) {
            for (TransitionStyle s : TransitionStyle.values()) {
                if (s.name().replaceAll("_", "").equalsIgnoreCase(style)) {
                    return s;
                }
            }
            return DEFAULT;
        }
    }

    /**
     * Defaults are as follows. shouldInitView is true, transparentContainer is false and the
     * transition is DEFAULT. launchImageId is 0, which the root view manager treats as no splash
     * image. projectID, moduleName and launchOptions are null.
     */
    public static class Builder {
        private String projectID;
        private String moduleName;
        private HashMap<String, Serializable> launchOptions;
        private boolean shouldInitView = true;
        private boolean emptyProgressDialog;
        private int launchImageId;
        public boolean launchImageCustomImpl;
        private boolean transparentContainer = false;
        private TransitionStyle transitionStyle = TransitionStyle.DEFAULT;

        public Builder setProjectID(String projectID) {
            this.projectID = projectID;
            return this;
        }

        public Builder setModuleName(String moduleName) {
            this.moduleName = moduleName;
            return this;
        }

        public Builder setLaunchOptions(HashMap<String, Serializable> launchOptions) {
            this.launchOptions = launchOptions;
            return this;
        }

        public Builder setEmptyProgressDialog(boolean emptyProgressDialog) {
            this.emptyProgressDialog = emptyProgressDialog;
            return this;
        }

        public Builder setLaunchImageId(int launchImageId) {
            this.launchImageId = launchImageId;
            return this;
        }


        public Builder setShouldInitView(boolean shouldInitView) {
            this.shouldInitView = shouldInitView;
            return this;
        }

        public Builder setLaunchImageCustomImpl(boolean launchImageCustomImpl) {
            this.launchImageCustomImpl = launchImageCustomImpl;
            return this;
        }

        public Builder setTransitionStyle(TransitionStyle transitionStyle) {
            this.transitionStyle = transitionStyle;
            return this;
        }

        /**
         * No field is validated, so a request without a projectID or moduleName is built as is.
         */
        public ReactIniter build() {
            return new ReactIniter(this);
        }

        public Builder setTransparentContainer(boolean transparentContainer) {
            this.transparentContainer = transparentContainer;
            return this;
        }
    }
}
