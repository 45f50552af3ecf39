/*
 * Builds the wired client form: a host line and a port line whose values go into the
 * ClientSettings model made by createViewModel. bindView finds the lines, colors their labels,
 * limits which characters the host field accepts, and wires the commit button. On commit, all of
 * the activity's fragments are disabled, empty fields take their string resource defaults, and the
 * filled model goes to SerialConfigPresenter.setSerialConfig.
 */
package com.sankuai.rigger.library.config.view;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meituan.hotel.lisper.detail.DetailView;
import com.meituan.hotel.lisper.detail.DetailViewModel;
import com.meituan.hotelplus.forms.form.FormLayout;
import com.meituan.hotelplus.forms.line.EditTextLine;
import com.meituan.hotelplus.forms.line.FormLineView;
import com.meituan.hotelplus.forms.section.Section;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.LabelColorUtils;
import com.sankuai.rigger.library.common.widgets.forms.CboxCommitBar;
import com.sankuai.rigger.library.config.NetworkConfigActivity;
import com.sankuai.rigger.library.config.model.ClientSettings;
import com.sankuai.rigger.library.config.presenter.SerialConfigPresenter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class WiredConfigView extends DetailView {

    public View maskView;
    public CboxCommitBar commitBar;
    EditTextLine hostLine;
    EditTextLine portLine;
    private LinearLayout formContainer;
    private FormLayout wiredForm;
    private Section wiredSection;
    /**
     * Host and port lines, gathered only so their labels can be colored together.
     */
    private List<FormLineView> wiredLines;

    @Override
    public SerialConfigPresenter getPresenter() {
        // Narrows the base presenter to SerialConfigPresenter; the cast throws ClassCastException
        // if another presenter type is attached.
        return (SerialConfigPresenter) super.getPresenter();
    }

    @Override
    public View onCreateView(final ViewGroup container) {
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.cbox_wired_config, container, false);
        return view;
    }

    @Override
    public void bindView(final View view) {
        formContainer = (LinearLayout) view.findViewById(R.id.form_container);
        maskView = view.findViewById(R.id.mask);
        wiredForm = (FormLayout) view.findViewById(R.id.wired_form);
        wiredSection = (Section) view.findViewById(R.id.wired_section);
        commitBar = (CboxCommitBar) view.findViewById(R.id.commit_bar);
        hostLine = (EditTextLine) view.findViewById(R.id.host_line);
        portLine = (EditTextLine) view.findViewById(R.id.port_line);

        wiredLines = new ArrayList<>();
        wiredLines.add(hostLine);
        wiredLines.add(portLine);

        LabelColorUtils.setLabelColors(wiredLines, R.color.rigger_theme_primary);

        // Reject input that contains characters other than letters, digits, '_', '-' and '.'
        final InputFilter[] filters = {new InputFilter() {
            @Override
            public CharSequence filter(final CharSequence source, final int start, final int end,
                                       final Spanned dest, final int dstart, final int dend) {
                // Returning "" drops the whole insertion and null keeps it. An empty source, as in
                // a deletion, passes. Example: "host-1.lan" is kept and "host 1" is dropped.
                if (source.length() > 0 && !Pattern.matches("[0-9a-zA-Z_\\-.]+", source)) {
                    return "";
                }

                return null;
            }
        }};
        // Only the host field is filtered; the port field takes any text and is checked when
        // parsed.
        hostLine.getFieldView().setFilters(filters);

        commitBar.getCommitContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Disabled before the fields are read so a repeated tap can't send twice; the
                // parse-failure path re-enables them.
                setControlsEnabled(false);
                final ClientSettings model = (ClientSettings) getViewModel();
                try {
                    String host = hostLine.getValue("field").toString();
                    model.address = TextUtils.isEmpty(host) ? getActivity().getString(R.string.cbox_host_default) : host;
                    String port = portLine.getValue("field").toString();
                    // An empty port uses the default; a value such as "80a" or "99999999999"
                    // throws NumberFormatException and ends in the catch below, leaving address
                    // already set on the model.
                    model.port = Integer.parseInt(TextUtils.isEmpty(port) ? getActivity().getString(R.string.cbox_port_default) : port);
                } catch (final NumberFormatException err) {
                    err.printStackTrace();
                    // A port that does not parse sends nothing and gives the form back.
                    setControlsEnabled(true);
                    return;
                }
                // Controls remain disabled when this returns.
                getPresenter().setSerialConfig((ClientSettings) getViewModel());
            }
        });
    }

    @Override
    public DetailViewModel createViewModel() {
        return new ClientSettings();
    }

    public void setControlsEnabled(final boolean enabled) {
        final NetworkConfigActivity activity = (NetworkConfigActivity) getActivity();
        if (activity != null) {
            activity.setAllFragmentsEnabled(enabled);
        }
    }

}
