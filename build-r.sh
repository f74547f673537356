# Unpacks the AARs into target/classes; makes R and the resources apk with aapt.
set -e
cd target
S=()
P=()
for a in dependency/*.aar; do
    d=${a%.aar}
    unzip -qo $a -d $d
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d classes
    [ -d $d/res ] && S+=(-S $d/res) && P+=($(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2))
done
mkdir -p r
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk -M ../src/main/AndroidManifest.xml \
    -S ../src/main/res "${S[@]}" --extra-packages $(IFS=:; echo "${P[*]}") -J r -F resources.ap_
