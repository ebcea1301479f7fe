package com.cyvatro.sketchbookink.preprocess;

public final class R {

    public static com.cyvatro.sketchbookink_gen.R.string string;

    public static com.cyvatro.sketchbookink_gen.R.attr attr;

    public static com.cyvatro.sketchbookink_gen.R.id id;

    public static com.cyvatro.sketchbookink_gen.R.drawable drawable;

    public static com.cyvatro.sketchbookink_gen.R.animator animator;

    public static com.cyvatro.sketchbookink_gen.R.dimen dimen;

    public static com.cyvatro.sketchbookink_gen.R.style style;

    public static com.cyvatro.sketchbookink_gen.R.color color;

    public static com.cyvatro.sketchbookink_gen.R.layout layout;
}
