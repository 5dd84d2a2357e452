/*
 * A libGDX model instance whose diffuse texture follows a bit-flag state. Setters change the state
 * or the default texture name and raise needRecreation. render() skips the control while the
 * HIDDEN bit is set. Otherwise it reloads the texture through prepare() when the flag is raised,
 * then draws the instance with the given batch. The control holds one Texture at a time and frees
 * it on reload and in dispose().
 */
package com.syvonex.player.sdk.vr;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute;

class Control extends ModelInstance {
    /**
     * These are bit flags, so one state can hold several at once; for example, 3 is focused and
     * selected.
     */
    public static final int STATE_DEFAULT = 0;
    public static final int STATE_FOCUSED = 1;
    public static final int STATE_SELECTED = 2;
    public static final int STATE_HIDDEN = 4;
    public static final int STATE_CHECKED = 8;

    private String defaultTextureName;
    private String selectedTextureName;
    private String focusedTextureName;
    private String checkedTextureName;

    /**
     * Any combination of the STATE_ flags; it starts at 0, the default look.
     */
    private int state;

    private Texture texture;

    /**
     * True at construction, so the first render loads a texture.
     */
    private boolean needRecreation = true;

    public final long id;

    public Control(Model model, long id) {
        super(model);
        this.id = id;
    }

    /**
     * Picks one texture by priority: selected, then focused, then checked, then default; a state
     * of 9 (focused and checked) shows the focused texture. The chosen name is read as an internal
     * asset file. The model must have at least one material, since the texture goes into material
     * 0 as its diffuse attribute.
     */
    protected void prepare() {
        if (needRecreation) {
            // Frees the previous texture before replacing it, so each reload releases the old one.
            if (texture != null)
                texture.dispose();

            if (isSelected()) {
                texture = new Texture(Gdx.files.internal(selectedTextureName));
                materials.get(0).set(TextureAttribute.createDiffuse(texture));
            } else if (isFocused()) {
                texture = new Texture(Gdx.files.internal(focusedTextureName));
                materials.get(0).set(TextureAttribute.createDiffuse(texture));
            } else if (isChecked()) {
                texture = new Texture(Gdx.files.internal(checkedTextureName));
                materials.get(0).set(TextureAttribute.createDiffuse(texture));
            } else {
                texture = new Texture(Gdx.files.internal(defaultTextureName));
                materials.get(0).set(TextureAttribute.createDiffuse(texture));
            }
            // Cleared only after the load, so a later state change raises it again and the next
            // render reloads.
            needRecreation = false;
        }
    }

    /**
     * Releases the texture this control holds.
     */
    public void dispose() {
        if (texture != null)
            texture.dispose();
    }

    public String getCheckedTextureName() {
        return checkedTextureName;
    }

    public void setCheckedTextureName(String checkedTextureName) {
        this.checkedTextureName = checkedTextureName;
    }

    public String getDefaultTextureName() {
        return defaultTextureName;
    }

    public void setDefaultTextureName(String defaultTextureName) {
        this.defaultTextureName = defaultTextureName;
        needRecreation = true;
    }

    public String getFocusedTextureName() {
        return focusedTextureName;
    }

    public void setFocusedTextureName(String focusedTextureName) {
        this.focusedTextureName = focusedTextureName;
    }

    public String getSelectedTextureName() {
        return selectedTextureName;
    }

    public void setSelectedTextureName(String selectedTextureName) {
        this.selectedTextureName = selectedTextureName;
    }

    public boolean isChecked() {
        return (state & Control.STATE_CHECKED) > 0;
    }

    public boolean isFocused() {
        return (state & Control.STATE_FOCUSED) > 0;
    }

    /**
     * Changes the bit and raises needRecreation only when the value really changes, so repeated
     * calls with the same value cause no reload.
     */
    public void setFocused(boolean focused) {
        if (focused) {
            if (!isFocused()) {
                state |= Control.STATE_FOCUSED;
                needRecreation = true;
            }
        }
        else {
            if (isFocused()) {
                // XOR clears the bit here because this branch runs only when the bit is set; state
                // 3 becomes 2.
                state ^= Control.STATE_FOCUSED;
                needRecreation = true;
            }
        }
    }

    public boolean isSelected() {
        return (state & Control.STATE_SELECTED) > 0;
    }

    public void setSelected(boolean selected) {
        if (selected) {
            if (!isSelected()) {
                state |= Control.STATE_SELECTED;
                needRecreation = true;
            }
        }
        else {
            if (isSelected()) {
                state ^= Control.STATE_SELECTED;
                needRecreation = true;
            }
        }
    }


    public void render(ModelBatch batch) {
        // Checked before prepare(), so a hidden control loads no texture.
        if ((state & STATE_HIDDEN) > 0)
            return;

        if (this.needRecreation)
            prepare();

        batch.render(this);
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * HIDDEN does not affect which texture is chosen, and render() skips a hidden control. The
     * flag change also forces a texture reload.
     */
    public void setVisible(boolean visible) {
        if (visible) {
            state &= ~STATE_HIDDEN;
        }
        else {
            state |= STATE_HIDDEN;
        }
        needRecreation = true;
    }
}
