/*
 * Builds the Wi-Fi access point form and sends its values to the presenter. bindView finds every
 * line, sorts them into the name and password group and the encryption and endpoint group, hides
 * the second group, and wires each line's icon to a WifiListPresenter toggle. While the user
 * types, an SSID that matches a known network preselects that network's security type. The commit
 * button is enabled only while the form's validators pass. On commit, the field values go into the
 * ApSettings model from createViewModel, with defaults for empty fields, and then to
 * setNetworkConfig, with the activity's fragments disabled.
 */
package com.sankuai.rigger.library.config.view;

import android.animation.LayoutTransition;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.meituan.hotel.lisper.detail.DetailView;
import com.meituan.hotel.lisper.detail.DetailViewModel;
import com.meituan.hotelplus.forms.form.FormLayout;
import com.meituan.hotelplus.forms.line.EditTextLine;
import com.meituan.hotelplus.forms.line.FormLineView;
import com.meituan.hotelplus.forms.line.TextViewLine;
import com.meituan.hotelplus.forms.section.Section;
import com.meituan.hotelplus.forms.validator.NotEmptyValidator;
import com.meituan.hotelplus.forms.validator.ValidatorListener;
import com.sankuai.rigger.library.R;
import com.sankuai.rigger.library.common.utils.LabelColorUtils;
import com.sankuai.rigger.library.common.widgets.forms.CboxCommitBar;
import com.sankuai.rigger.library.common.widgets.forms.IconEditTextLine;
import com.sankuai.rigger.library.common.widgets.forms.IconTextViewLine;
import com.sankuai.rigger.library.config.NetworkConfigActivity;
import com.sankuai.rigger.library.config.model.ApSettings;
import com.sankuai.rigger.library.config.model.WifiItem;
import com.sankuai.rigger.library.config.model.WifiSecurityType;
import com.sankuai.rigger.library.config.presenter.EncryptionSectionToggle;
import com.sankuai.rigger.library.config.presenter.FormLinesToggle;
import com.sankuai.rigger.library.config.presenter.PasswordVisibilityToggle;
import com.sankuai.rigger.library.config.presenter.WifiListPresenter;
import com.sankuai.rigger.library.config.presenter.WifiSectionToggle;
import com.sankuai.rigger.library.config.view.forms.EncryptionTypeLine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class WifiConfigView extends DetailView {

    public IconEditTextLine wifiNameLine;
    public EncryptionTypeLine encryptionTypeLine;
    public CboxCommitBar commitBar;
    /**
     * Created empty in bindView; nothing in this class adds to it.
     */
    public List<IconTextViewLine> wifiItemLines;
    /**
     * Created empty in bindView; nothing in this class adds to it.
     */
    public List<IconTextViewLine> encryptionTypeItemLines;
    public Section wifiItemsSection;
    public Section encryptionTypeItemsSection;
    public View maskView;
    Section wifiSection;
    IconTextViewLine advancedSettingsLine;
    IconEditTextLine wifiPasswordLine;
    EditTextLine hostLine;
    EditTextLine portLine;
    EditTextLine serialHostLine;
    EditTextLine serialPortLine;
    /**
     * The name and password lines, which get the theme label color at bind time.
     */
    List<FormLineView> wifiLines;
    /**
     * The lines hidden at bind time and switched as one group by the FormLinesToggle on the
     * advanced settings icon.
     */
    List<FormLineView> encryptionAndEndpointLines;
    private TextViewLine serialHeaderLine;
    private LinearLayout formContainer;
    private FormLayout wifiForm;
    private Section wifiNameSection;
    private Section encryptionTypeSection;
    @Override
    public WifiListPresenter getPresenter() {
        return (WifiListPresenter) super.getPresenter();
    }

    @Override
    public View onCreateView(final ViewGroup container) {
        // attachToRoot is false, so the inflated root is returned unattached and container only
        // supplies layout params.
        View view = LayoutInflater.from(container.getContext()).inflate(R.layout.cbox_wifi_config, container, false);
        return view;
    }

    @Override
    public void bindView(final View view) {
        formContainer = (LinearLayout) view.findViewById(R.id.form_container);
        maskView = view.findViewById(R.id.mask);
        wifiForm = (FormLayout) view.findViewById(R.id.wifi_form);
        wifiSection = (Section) view.findViewById(R.id.wifi_section);
        wifiNameSection = (Section) view.findViewById(R.id.wifi_name_section);
        wifiItemsSection = (Section) view.findViewById(R.id.wifi_items_section);
        encryptionTypeSection = (Section) view.findViewById(R.id.encryption_type_section);
        encryptionTypeItemsSection = (Section) view.findViewById(R.id.encryption_type_items_section);
        commitBar = (CboxCommitBar) view.findViewById(R.id.commit_bar);
        advancedSettingsLine = (IconTextViewLine) view.findViewById(R.id.advanced_settings_line);

        wifiNameLine = (IconEditTextLine) view.findViewById(R.id.wifi_name_line);
        encryptionTypeLine = (EncryptionTypeLine) view.findViewById(R.id.encryption_type_line);
        wifiPasswordLine = (IconEditTextLine) view.findViewById(R.id.wifi_password_line);
        hostLine = (EditTextLine) view.findViewById(R.id.host_line);
        portLine = (EditTextLine) view.findViewById(R.id.port_line);
        serialHeaderLine = (TextViewLine) view.findViewById(R.id.serial_header_line);
        serialHostLine = (EditTextLine) view.findViewById(R.id.serial_host_line);
        serialPortLine = (EditTextLine) view.findViewById(R.id.serial_port_line);

        wifiLines = new ArrayList<>();
        wifiLines.add(wifiNameLine);
        wifiLines.add(wifiPasswordLine);

        encryptionAndEndpointLines = new ArrayList<>();
        encryptionAndEndpointLines.add(encryptionTypeLine);
        encryptionAndEndpointLines.add(hostLine);
        encryptionAndEndpointLines.add(portLine);
        encryptionAndEndpointLines.add(serialHeaderLine);
        encryptionAndEndpointLines.add(serialHostLine);
        encryptionAndEndpointLines.add(serialPortLine);

        wifiItemLines = new ArrayList<>();
        encryptionTypeItemLines = new ArrayList<>();

        // Enabling CHANGING animates the container's own bounds when child lines appear or
        // disappear; getLayoutTransition returns null when the layout defines no transition, hence
        // the null checks.
        final LayoutTransition formLayoutTransition = formContainer.getLayoutTransition();
        if (null != formLayoutTransition) {
            formLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        }
        final LayoutTransition itemsLayoutTransition = wifiSection.getLayoutTransition();
        if (null != itemsLayoutTransition) {
            itemsLayoutTransition.enableTransitionType(LayoutTransition.CHANGING);
        }

        advancedSettingsLine.setOnClickIconListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WifiListPresenter presenter = getPresenter();
                // The clicked icon and a FormLinesToggle built over both line groups and the
                // section are handed to WifiListPresenter.toggleActivated.
                WifiListPresenter.toggleActivated(v, new FormLinesToggle(presenter, advancedSettingsLine, wifiLines, wifiSection, encryptionAndEndpointLines));
            }
        });
        LabelColorUtils.setLabelColor(advancedSettingsLine, R.color.rigger_theme_primary);

        LabelColorUtils.setLabelColors(wifiLines, R.color.rigger_theme_primary);

        // Applied before any click, so the encryption and endpoint lines start in the state that
        // FormLinesToggle later switches.
        WifiListPresenter.hideLines(wifiSection, encryptionAndEndpointLines);
        // INVISIBLE rather than GONE keeps the label's space in the row while hiding its text.
        if (null != advancedSettingsLine.getLabelView()) {
            advancedSettingsLine.getLabelView().setVisibility(View.INVISIBLE);
        }

        wifiNameLine.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                WifiListPresenter presenter = getPresenter();
                // The whole field text is re-read from the line on every edit rather than taken
                // from the Editable s.
                final String ssid = wifiNameLine.getValue("field").toString();
                // Look up a known network with the entered name to preselect its encryption type
                WifiItem selected = null;
                // Takes the first item whose ssid equals the text exactly, case included, and
                // skips null items. With no list or no match, the encryption choice is left as it
                // was. Example: typing "Office" against the list [null, "Guest", "Office"] selects
                // the third item.
                if (presenter.wifiListModel != null && ssid != null) {
                    final List<WifiItem> wifiItemModels = presenter.wifiListModel.getWifiItemModels();
                    if (wifiItemModels != null) {
                        for (WifiItem item : wifiItemModels) {
                            if (item != null && TextUtils.equals(ssid, item.ssid)) {
                                selected = item;
                                break;
                            }
                        }
                    }
                }
                if (null != selected) {
                    final WifiSecurityType securityType = selected.toSecurityType();
                    if (null != securityType) {
                        // Writes through presenter.view rather than this view's own
                        // encryptionTypeLine field.
                        presenter.view.encryptionTypeLine.setValue("data", securityType);
                    }
                }
            }
        });

        // Reject input that contains characters other than letters, digits, '_', '-' and '.'
        final InputFilter[] filters = {new InputFilter() {
            @Override
            public CharSequence filter(final CharSequence source, final int start, final int end,
                                       final Spanned dest, final int dstart, final int dend) {
                if (source.length() > 0 && !Pattern.matches("[0-9a-zA-Z_\\-.]+", source)) {
                    return "";
                }

                return null;
            }
        }};
        // One filter array serves both host fields; the port fields get no filter.
        hostLine.getFieldView().setFilters(filters);
        serialHostLine.getFieldView().setFilters(filters);

        wifiNameLine.setOnClickIconListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WifiListPresenter presenter = getPresenter();
                WifiListPresenter.toggleActivated(v, new WifiSectionToggle(presenter));
            }
        });
        encryptionTypeLine.setOnClickIconListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WifiListPresenter presenter = getPresenter();
                WifiListPresenter.toggleActivated(v, new EncryptionSectionToggle(presenter));
            }
        });
        // The starting security mode, kept until the SSID watcher or the encryption picker sets
        // another.
        WifiSecurityType wifiSecurityType = new WifiSecurityType("wpa2_aes");
        encryptionTypeLine.setValue("data", wifiSecurityType);

        wifiPasswordLine.setOnClickIconListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                WifiListPresenter presenter = getPresenter();
                WifiListPresenter.toggleActivated(v, new PasswordVisibilityToggle(presenter, wifiPasswordLine));
            }
        });

        // Only name and password get validators; host and port may stay empty because commit fills
        // in defaults for them.
        wifiNameLine.addValidator(new NotEmptyValidator(wifiNameLine));
        wifiPasswordLine.addValidator(new NotEmptyValidator(wifiPasswordLine));

        final ValidatorListener validatorListener = new ValidatorListener() {
            @Override
            public void onValidated(final boolean valid) {
                commitBar.getCommitContainer().setEnabled(valid);
            }
        };
        wifiForm.setValidatorListener(validatorListener);
        // Sets the commit button from the current failed validators right away instead of waiting
        // for the first validation event.
        validatorListener.onValidated(wifiForm.getFailedValidators().isEmpty());

        commitBar.getCommitContainer().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Controls are disabled before the fields are read so a second tap can't start
                // another send; only the NumberFormatException path turns them back on here.
                setControlsEnabled(false);
                final ApSettings model = (ApSettings) getViewModel();
                try {
                    model.ssid = wifiNameLine.getValue("field").toString();
                    // The cast depends on the line holding a WifiSecurityType, which bindView puts
                    // there at startup.
                    model.security = ((WifiSecurityType) encryptionTypeLine.getValue("data")).mode;
                    model.password = wifiPasswordLine.getValue("field").toString();
                    String host = hostLine.getValue("field").toString();
                    // An empty field takes its string resource default. hostLine and portLine fill
                    // serialRemoteIp and serialRemotePort, while serialHostLine and serialPortLine
                    // fill remoteIp and remotePort.
                    model.serialRemoteIp = TextUtils.isEmpty(host) ? getActivity().getString(R.string.cbox_host_default) : host;
                    String port = portLine.getValue("field").toString();
                    // Integer.parseInt throws NumberFormatException for non-digits or for values
                    // past Integer.MAX_VALUE, such as "2147483648". Fields assigned before the
                    // failure stay set on the model.
                    model.serialRemotePort = Integer.parseInt(TextUtils.isEmpty(port) ? getActivity().getString(R.string.cbox_port_default) : port);
                    String serialHost = serialHostLine.getValue("field").toString();
                    model.remoteIp = TextUtils.isEmpty(serialHost) ? getActivity().getString(R.string.cbox_serial_host_default) : serialHost;
                    String serialPort = serialPortLine.getValue("field").toString();
                    model.remotePort = Integer.parseInt(TextUtils.isEmpty(serialPort) ? getActivity().getString(R.string.cbox_serial_port_default) : serialPort);
                } catch (final NumberFormatException err) {
                    err.printStackTrace();
                    // A port that does not parse sends nothing and gives the form back.
                    setControlsEnabled(true);
                    return;
                }
                // Passes the model object that was just filled; the controls are still disabled
                // when this returns.
                getPresenter().setNetworkConfig((ApSettings) getViewModel());
            }
        });
    }

    @Override
    public DetailViewModel createViewModel() {
        return new ApSettings();
    }

    public void setControlsEnabled(final boolean enabled) {
        // The cast assumes the host is a NetworkConfigActivity; getActivity is null when the view
        // is detached, and then this does nothing.
        final NetworkConfigActivity activity = (NetworkConfigActivity) getActivity();
        if (activity != null) {
            activity.setAllFragmentsEnabled(enabled);
        }
    }

}
