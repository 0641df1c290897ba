// Stand-in for GeckoLib's GeoEntityRenderer, written for Jeremi's Tensura's calls; not the real library.
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.joml.Matrix4f;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.Color;

/** Draws a GeckoLib entity model on a client; nothing is drawn here. */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable> extends EntityRenderer<T> {
    protected final GeoModel<T> model;
    protected Matrix4f entityRenderTranslations = new Matrix4f();
    protected float scaleWidth = 1;
    protected float scaleHeight = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context context, GeoModel<T> model) {
        super(context);
        this.model = model;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        return model.getTextureResource(animatable);
    }

    public Color getRenderColor(T animatable, float partialTick, int packedLight) {
        return Color.ofARGB(255, 255, 255, 255);
    }

    /**
     * Empty here, while GeckoLib's entity renderer stores the pose in entityRenderTranslations and
     * scales by scaleWidth and scaleHeight.
     */
    public void preRender(PoseStack poseStack, T animatable, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight,
                          int packedOverlay, int renderColor) {
    }

    /**
     * Turns nothing here, unlike GeckoLib, which rotates the pose by the yaw.
     */
    protected void applyRotations(T animatable, PoseStack poseStack, float ageInTicks, float rotationYaw,
                                  float partialTick, float nativeScale) {
    }

    protected void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, T animatable,
                                       BakedGeoModel model, boolean isReRender, float partialTick, int packedLight,
                                       int packedOverlay) {
    }
}
