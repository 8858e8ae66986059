/*
 * Models a signature field read from the Element2 property store. It holds a UI mark flag and an
 * accessibility result cached from parsing the element's SVG tag, and rebuilds its signer from the
 * element_signature_signee property on each read.
 */
package app.model;

import java.util.List;

import app.util.StringUtils;
import app.element.ElementInfo;
import app.svgparse.ElementLoader;

/**
 * 签名元素
 */
public class SignatureElement extends Element2 implements DocumentElement {
	private boolean validated = false;
	private boolean checked = false;

	private boolean marked; // 是否被选中

	private SigningRequest signer;

	/** The document side the element is looked up on: its signee is then read from the element. */
	public void setSigner(SigningRequest signer) {
		this.signer = signer;
		// Adopts the signer's binder id only when this element has none, so an existing binder id
		// is kept.
		if (signer != null && StringUtils.isEmpty(binderId)) {
			setBinderId(signer.getBinderId());
		}
	}

	public SigningRequest getSigner() {
		String signerId = super.getString("element_signature_signee");
		if (!StringUtils.isEmpty(signerId)) {
			if (signer == null || !StringUtils.equals(signer.getId(), signerId)) {
				signer = new SigningRequest();
				signer.setId(signerId);
				signer.setBinderId(binderId);
			}
		} else {
			// An empty signee property clears any signer given to setSigner, so getSigner does not
			// return it.
			signer = null;
		}
		return signer;
	}

	/**
	 * 判断签名控件是否可用
	 */
	public boolean isAccessible() {
		// The SVG is parsed only once. After an exception this call returns false, and later calls
		// return validated as it then stands, which is false unless it was set before the
		// exception.
		if (!checked) {
			checked = true;
			try {
				ElementLoader loader = ElementLoader.load(getSvgTag());
				List<ElementInfo> element2List = loader.getElements();
				if (element2List != null && element2List.size() > 0) {
					ElementInfo element2Info = element2List.get(0);
					if (!element2Info.isDeleted() || element2Info.isInvisible()) {
						validated = false;
					} else {
						validated = true;
					}
				}
			} catch (Exception e) {
				return false;
			}
		}
		return validated;
	}

	public boolean isSigned() {
		return super.getBoolean("is_signed");
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}
}
